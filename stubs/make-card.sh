#!/bin/bash
# Smart-card stand-in: makes a SoftHSM2 token that the program finds through its own cards.ini, in the folder given
# (the folder the program runs from, its user.dir):
#   <dir>/card/softhsm2.conf and card/tokens/  the token "TestCard", user PIN 1234, SO PIN 12345678
#   <dir>/card/ca.pem, ca.crl                 a test CA and its CRL
#   <dir>/card/signer.cer                     the card's certificate (DER; also the recipient .cer for encryption)
#   <dir>/card/tsa.p12                        key and certificate (timeStamping) for stubs/TsaServer, password 1234
#   <dir>/TrustedCerts.jks                    the test CA added (JKS, password 1234)
#   <dir>/p11_lib/libcvP11.so                 -> SoftHSM2 (the library cards.ini names for the first card type)
# Then: export SOFTHSM2_CONF=<dir>/card/softhsm2.conf
# Tests: src/test/java/org/milerex/TestCard.java makes the card in target/card (surefire sets SOFTHSM2_CONF), makes
# that folder user.dir, and gives the provider, the key (PIN 1234) and the certificate; org.milerex.Dialogs answers
# the program's dialogs, PIN prompts included.
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=$(cd "${1:?usage: make-card.sh <dir>}" && pwd)
card="$dir/card"
lib=/usr/lib/softhsm/libsofthsm2.so
rm -rf "$card" && mkdir -p "$card/tokens" "$dir/p11_lib"
cd "$card"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$card" > softhsm2.conf
export SOFTHSM2_CONF="$card/softhsm2.conf"

# the program casts the slot id to int: keep it below 2^31
while true; do
  softhsm2-util --init-token --free --label TestCard --pin 1234 --so-pin 12345678 > init.txt
  slot=$(grep -o 'reassigned to slot [0-9]*' init.txt | grep -o '[0-9]*$')
  [ "$slot" -lt 2147483648 ] && break
  softhsm2-util --delete-token --token TestCard > /dev/null
done

cat > ca.cnf <<CNF
[ca]
default_ca = test_ca
[test_ca]
database = $card/index.txt
new_certs_dir = $card
serial = $card/serial
crlnumber = $card/crlnumber
default_md = sha256
default_days = 3650
default_crl_days = 3650
policy = any
copy_extensions = none
[any]
countryName = optional
localityName = optional
organizationName = optional
commonName = supplied
[req]
distinguished_name = dn
[dn]
[v3_ca]
basicConstraints = critical, CA:true
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
[signer]
basicConstraints = CA:false
keyUsage = critical, digitalSignature, nonRepudiation, keyEncipherment
crlDistributionPoints = URI:file://$card/ca.crl
authorityKeyIdentifier = keyid
[tsa]
basicConstraints = CA:false
keyUsage = critical, digitalSignature, nonRepudiation
extendedKeyUsage = critical, timeStamping
crlDistributionPoints = URI:file://$card/ca.crl
authorityKeyIdentifier = keyid
CNF
touch index.txt && echo 1000 > serial && echo 1000 > crlnumber
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 -subj "/C=BG/O=Test/CN=Test CA" \
  -config ca.cnf -extensions v3_ca 2> /dev/null
for who in signer tsa; do
  [ $who = signer ] && subj="/C=BG/L=Sofia/CN=Test Signer" || subj="/C=BG/O=Test/CN=Test TSA"
  openssl req -newkey rsa:2048 -nodes -keyout $who.key -out $who.csr -subj "$subj" -config ca.cnf 2> /dev/null
  openssl ca -batch -config ca.cnf -cert ca.pem -keyfile ca.key -in $who.csr -out $who.pem -extensions $who \
    -startdate "$(date -u -d '-1 day' +%Y%m%d%H%M%SZ)" -notext 2> /dev/null
done
openssl ca -gencrl -config ca.cnf -cert ca.pem -keyfile ca.key -out ca.crl.pem 2> /dev/null
openssl crl -in ca.crl.pem -outform DER -out ca.crl
openssl x509 -in signer.pem -outform DER -out signer.cer
openssl pkcs8 -topk8 -nocrypt -in signer.key -outform DER -out signer.key.der
openssl pkcs12 -export -in tsa.pem -inkey tsa.key -certfile ca.pem -name tsa -passout pass:1234 -out tsa.p12

pkcs11-tool --module $lib --token-label TestCard --login --pin 1234 --write-object signer.key.der --type privkey \
  --id 01 --label "Test Signer" > /dev/null
pkcs11-tool --module $lib --token-label TestCard --login --pin 1234 --write-object signer.cer --type cert \
  --id 01 --label "Test Signer" > /dev/null

# keytool makes no new store with a 4-character password: start from the program's empty one
[ -f "$dir/TrustedCerts.jks" ] || cp "$here/../TrustedCerts.jks" "$dir/TrustedCerts.jks"
keytool -delete -alias "Test CA" -keystore "$dir/TrustedCerts.jks" -storepass 1234 > /dev/null 2>&1 || true
keytool -importcert -noprompt -alias "Test CA" -file ca.pem -keystore "$dir/TrustedCerts.jks" -storetype JKS \
  -storepass 1234 > /dev/null
ln -sf $lib "$dir/p11_lib/libcvP11.so"
echo "card ready in slot $slot: export SOFTHSM2_CONF=$card/softhsm2.conf"
