package org.milerex.pkcs7;

import java.awt.Cursor;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Reader;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import org.milerex.locale.LocaleProvider;
import org.milerex.progress.TaskProgressDialog;

/**
 * Класата удължава подписите на файловете от дадена директория в отделна нишка и показва прогреса.
 */
public class SigningTask extends Thread {

    /**
     * Логър, който да запише грешка ако възникне проблем.
     */
    private static final Logger LOG = Logger.getLogger(SigningTask.class.getName());
    /**
     * Директорията с подписаните файлове за обработка
     */
    private File inputFile;
    /**
     * Дирекоторията, в която ще се генерира подписания файл
     */
    private String outputDirectory;
    /**
     * Наставка към името на изходния файл
     */
    private String suffix;
    /**
     * Дали да се архивира изходния файл.
     */
    private boolean zipOutput;
    /**
     * Дали да се презаписват съществуващи изходни файлове.
     */
    private boolean overwrite;
    /**
     * Панелът, от който е стартирана задачата
     */
    private JPanel parentPanel;
    /**
     * Passed unchanged to CadesSigner.extendFile for every file.
     */
    private String signatureLevel;
    /**
     * Fallback used when the language file in the constructor cannot be read.
     */
    private ResourceBundle messages = FileUtil.KEYS;

    /**
     *  Конструктор в зависимост от входните параметри.
     * @param p панелът, от който е стартирана задачата.
     * @param f директорията с файловете за обработка.
     * @param outputDirectory Дирекоторията, в която ще се генерира подписания файл
     * @param sf Наставка, която се добавя към името на изходния файл
     * @param zip дали да се архивира изходния файл.
     * @param signatureLevel BASELINE_B, BASELINE_T, BASELINE_LT или BASELINE_LTA
     * @param overwrite дали да се презаписват съществуващи файлове
     */
    public SigningTask(JPanel p, File f, String outputDirectory, String sf, boolean zip, String signatureLevel, boolean overwrite){
        this.inputFile = f;
        this.outputDirectory = outputDirectory;
        // A blank suffix gives "_signed" when the output directory equals the input directory
        // (case-insensitive), so outputs get a name different from the inputs. Otherwise it gives
        // "". Any other suffix gives "_" + trimmed, e.g. " v2 " → "_v2".
        this.suffix = (sf == null || sf.trim().equalsIgnoreCase("") ? (this.inputFile.getAbsolutePath().equalsIgnoreCase(this.outputDirectory) ? "_signed" : "") : "_" + sf.trim());
        this.zipOutput = zip;
        this.parentPanel = p;
        this.signatureLevel = signatureLevel;
        this.overwrite = overwrite;
        LocaleProvider locale = new LocaleProvider();
        Reader reader = null;
        try{
            // Only the PKCS7Messages file for the locale's language is read. If that fails,
            // messages stays FileUtil.KEYS.
            reader = FileUtil.openReader(System.getProperty("user.dir") + "/languages/PKCS7Messages_" + locale.getLocale().getLanguage() + ".properties");
            messages = new PropertyResourceBundle(reader);
        }catch (IOException e){
            LOG.error(e.getMessage(), e);
        }finally{
            try{
                if(reader != null){
                    reader.close();
                }
            }catch (IOException e){
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Удължава подписите на всички .p7m и .p7s файлове в директорията и показва обобщение.
     */
    @Override
    public void run(){
        CadesSigner signer = new CadesSigner();
        // Nothing is processed unless the signer's context validates. Otherwise a warning is
        // shown.
        if(signer.validateContext()){
            FileFilter filter = new SignedFileFilter(this);
            // File.listFiles returns null when the input is not a directory or cannot be read. An
            // empty array then makes the summary report 0.
            File[] files = this.inputFile.listFiles(filter);
            int count = 0;
            if(files != null){
                count = files.length;
            }else{
                LOG.error("files is null");
                files = new File[0];
            }
            int countSigned = 0;
            // The wait cursor is set back only after the user closes the summary dialog.
            parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            final TaskProgressDialog dialog = new TaskProgressDialog(parentPanel, messages.getString("msg25"));
            // Sized to all matched files, including any skipped later because their output exists.
            dialog.beginTask(messages.getString("msg25_1"), count, true);
            // Zip output cuts the name at its first '.', e.g. "doc.pdf.p7m" + "_v2" →
            // "doc_v2.zip". Otherwise it cuts at the last '.' and keeps that extension, e.g.
            // "doc.pdf_v2.p7m".
            for(File file : files){
                /*
                *  Build signed file path
                */
                String signedFileName = (zipOutput ? (this.outputDirectory + File.separator +
                        file.getName().substring(0, file.getName().indexOf('.')) +
                        suffix + ".zip") :
                        (new File(this.outputDirectory + File.separator +
                                file.getName().substring(0, file.getName().lastIndexOf('.')) +
                                suffix +
                                file.getName().substring(file.getName().lastIndexOf('.'))).getAbsolutePath()));
                /*
                *  Check if signed file exists
                */
                File signedFile = new File(signedFileName);
                if(signedFile.exists()){
                    if(overwrite){
                        // The old output is removed first, so the exists/length check below can
                        // only see the new result.
                        signedFile.delete();
                    }else{
                        // Existing outputs are kept when overwrite is off. Such files are not
                        // counted as signed.
                        continue;
                    }
                }
                signer.extendFile(file, signedFile, zipOutput, signatureLevel);
                // extendFile reports nothing back. A file counts as signed only if a non-empty
                // output now exists.
                if(signedFile.exists()) {
                    if(signedFile.length() > 0){
                        countSigned++;
                    }
                }
                dialog.worked(1);
            }
            // count is every matched file. countSigned is only the non-empty outputs written in
            // this run.
            StringBuilder summary = new StringBuilder(messages.getString("msg26") + "............" + count + "\n\r");
            summary.append(messages.getString("msg28") + "...................................").append(countSigned);
            JOptionPane.showMessageDialog(parentPanel, summary.toString(), messages.getString("msg29"), JOptionPane.INFORMATION_MESSAGE);
            parentPanel.setCursor(Cursor.getDefaultCursor());
        }else{
            // This message text is fixed and not taken from the language file.
            JOptionPane.showMessageDialog(parentPanel, "Invalid certificate", messages.getString("title1"), JOptionPane.WARNING_MESSAGE);
        }
    }
}
