/*
 * Time-stamp server stand-in (RFC 3161 over HTTP) for the outside TSA the program's timestamp settings point at.
 * Usage: TsaServer <port> <tsa.p12> [password]  (stubs/make-card.sh makes card/tsa.p12, password 1234).
 * It listens on 127.0.0.1 only and answers POSTed application/timestamp-query with application/timestamp-reply.
 */
package tsa;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpServer;

public class TsaServer {

	private final TimeStampResponseGenerator responseGenerator;

	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	public TsaServer(String keyStorePath, char[] password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStorePath)) {
			keyStore.load(in, password);
		}
		String alias = keyStore.aliases().nextElement();
		PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		for (java.security.cert.Certificate certificate : keyStore.getCertificateChain(alias)) {
			chain.add((X509Certificate) certificate);
		}
		DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build()
				.get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
						org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1));
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, chain.get(0)), sha1,
				new ASN1ObjectIdentifier("1.2.3.4.1"));
		tokenGenerator.addCertificates(new JcaCertStore(chain));
		responseGenerator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
	}

	/**
	 * @return the DER reply to a DER time-stamp query.
	 */
	public byte[] answer(byte[] query) throws Exception {
		TimeStampRequest request = new TimeStampRequest(query);
		TimeStampResponse response = responseGenerator.generate(request, BigInteger.valueOf(serial.incrementAndGet()),
				new Date());
		return response.getEncoded();
	}

	public static HttpServer start(int port, TsaServer tsa) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				byte[] reply = tsa.answer(in.readAllBytes());
				exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
				exchange.sendResponseHeaders(200, reply.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply);
				}
			} catch (Exception e) {
				// Any failure, including a query that does not parse, gets a bare 400 with no
				// body; an RFC 3161 server replies instead with a TimeStampResp whose status
				// reports the rejection.
				exchange.sendResponseHeaders(400, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		start(port, new TsaServer(args[1], (args.length > 2 ? args[2] : "1234").toCharArray()));
		System.out.println("TSA listening on http://127.0.0.1:" + port + "/");
	}
}
