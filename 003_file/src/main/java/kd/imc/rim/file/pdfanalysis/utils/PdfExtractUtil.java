package kd.imc.rim.file.pdfanalysis.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.pdfanalysis.utils.analysis.PDFAnalysisUtil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

/**
 * @Description PDF提取工具类
 */
public class PdfExtractUtil {

    private static Log logger = LogFactory.getLog(PdfExtractUtil.class);

    /**
     * Returns null instead of throwing when the bytes are not a loadable PDF; the failure is only
     * logged at info level. The document is closed on every path.
     */
    public static JSONObject extractJSON(byte[] fileBytes) {
        try (PDDocument document = PDDocument.load(fileBytes)) {
            return PDFAnalysisUtil.readReceiptPdfByAllDP(document);
        } catch (IOException e) {
            logger.info("Exception while trying to read pdf document - " + e);
            return null;
        }
    }

    /**
     * Returns the first embedded file whose name ends in .xbrl, or null when none exists or
     * loading fails.
     */
    public static byte[] extractXbrl(byte[] fileBytes) {
        try (PDDocument document = PDDocument.load(fileBytes)) {
            return extractXbrl(document);
        } catch (IOException e) {
            logger.info("Exception while trying to read pdf document - " + e);
            return null;
        }
    }

    protected static byte[] extractXbrl(PDDocument document) {
        try {
            PDDocumentNameDictionary namesDictionary = new PDDocumentNameDictionary(document.getDocumentCatalog());
            PDEmbeddedFilesNameTreeNode efTree = namesDictionary.getEmbeddedFiles();
            // A PDF without embedded files yields null.
            if (efTree == null) {
                return null;
            } else {
                Map<String, PDComplexFileSpecification> names = efTree.getNames();
                // Embedded file names are held either directly on the root node or under its child
                // nodes.
                if (names != null) {
                    return extractXbrlFiles(names);
                } else {
                    List<PDNameTreeNode<PDComplexFileSpecification>> kids = efTree.getKids();
                    Iterator<PDNameTreeNode<PDComplexFileSpecification>> iterator = kids.iterator();
                    if (!iterator.hasNext()) {
                        return null;
                    } else {
                        // Only the first child node is searched; files listed under later children
                        // are not considered.
                        PDNameTreeNode<PDComplexFileSpecification> node = iterator.next();
                        names = node.getNames();
                        return extractXbrlFiles(names);
                    }
                }
            }
        } catch (IOException e) {
            logger.info("Exception while trying to read pdf document - " + e);
            return null;
        }
    }

    /**
     * extract the embedded files.
     *
     * @param names   The document name dictionary.
     * @param fileEnd with the file-ending.
     * @return If the pdf contains XBRL, the byte array of the file. Otherwise <code>null</code>.
     * @throws IOException If there is an error extracting the embedded files.
     */
    protected static byte[] extractFiles(Map<String, PDComplexFileSpecification> names, String fileEnd) throws IOException {
        String filename;
        String fileType;
        for (Map.Entry<String, PDComplexFileSpecification> entry : names.entrySet()) {
            PDComplexFileSpecification fileSpec = entry.getValue();
            filename = fileSpec.getFile();
            fileType = getFileType(filename);
            // Returns the first match in map iteration order. The suffix comparison ignores case,
            // so "report.XBRL" also matches "xbrl".
            if (filename != null && fileType.equalsIgnoreCase(fileEnd)) {
                PDEmbeddedFile embeddedFile = getEmbeddedFile(fileSpec);
                return embeddedFile.toByteArray();
            }
        }
        return null;
    }

    /**
     * @param fileName is the file name of the PDF
     * @return The file suffix for a given file name. If there is no file suffix, an
     * empty string will be returned.
     */
    public static String getFileType(String fileName) {
        if (fileName == null) {
            return "";
        }
        // index > 0 excludes names starting with a dot, so ".xbrl" gives "". "a.b.xbrl" gives
        // "xbrl", and "a." gives "".
        int index = fileName.lastIndexOf('.');
        int length = fileName.length();
        if (index > 0 && length - index >= 1) {
            String type = fileName.substring(index + 1, length);
            return type;
        }
        return "";
    }

    /**
     * extract the embedded xbrl file.
     *
     * @param names The document name dictionary.
     * @return If the pdf contains XBRL, the byte array of the file. Otherwise <code>null</code>.
     * @throws IOException If there is an error extracting the embedded files.
     */
    protected static byte[] extractXbrlFiles(Map<String, PDComplexFileSpecification> names) throws IOException {
        return extractFiles(names, "xbrl");
    }

    protected static PDEmbeddedFile getEmbeddedFile(PDComplexFileSpecification fileSpec) {
        PDEmbeddedFile embeddedFile = null;
        // Tries the Unicode stream first, then DOS, Mac, Unix and finally the generic one. The
        // result is null if none is present or fileSpec is null.
        if (fileSpec != null) {
            embeddedFile = fileSpec.getEmbeddedFileUnicode();
            if (embeddedFile == null) {
                embeddedFile = fileSpec.getEmbeddedFileDos();
            }
            if (embeddedFile == null) {
                embeddedFile = fileSpec.getEmbeddedFileMac();
            }
            if (embeddedFile == null) {
                embeddedFile = fileSpec.getEmbeddedFileUnix();
            }
            if (embeddedFile == null) {
                embeddedFile = fileSpec.getEmbeddedFile();
            }
        }
        return embeddedFile;
    }
}
