// 替身自有：外部服务替代的识别——从上传的图片、PDF（pdfbox 渲染各页）或 OFD（其中的图片资源）读发票二维码
// （zxing），拆出二维码所含的票面要素：01,类型,代码,号码,金额,开票日期yyyyMMdd,校验码,...；
// 不是发票的单页（如单据封面）读其上的条码（一维码或二维码）的内容。
package standin.cloud;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public final class QrReader {
    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);
    private static final Map<DecodeHintType, Object> BARCODE_HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        HINTS.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        HINTS.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        BARCODE_HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BARCODE_HINTS.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    }

    private QrReader() {
    }

    /** 二维码所含的发票要素 */
    public static final class InvoiceQr {
        public final String type;
        public final String code;
        public final String no;
        public final String amount;
        public final String date;
        public final String checkCode;

        InvoiceQr(String[] p) {
            type = p[1];
            code = p[2];
            no = p[3];
            amount = p[4];
            date = p[5].length() == 8 ? p[5].substring(0, 4) + "-" + p[5].substring(4, 6) + "-" + p[5].substring(6) : p[5];
            checkCode = p.length > 6 ? p[6] : "";
        }
    }

    /** 读出文件中的第一个发票二维码；文件不可读或没有发票二维码时为 null。 */
    public static InvoiceQr read(byte[] file) {
        try {
            for (BufferedImage img : images(file)) {
                InvoiceQr qr = decode(img);
                if (qr != null) {
                    return qr;
                }
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return null;
    }

    /** 读出文件中第一个不是发票二维码的条码（一维码或二维码）的内容，没有时为 null。 */
    public static String readBarcode(byte[] file) {
        try {
            for (BufferedImage img : images(file)) {
                try {
                    Result r = new MultiFormatReader().decode(
                        new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img))), BARCODE_HINTS);
                    if (!r.getText().trim().startsWith("01,")) {
                        return r.getText().trim();
                    }
                } catch (NotFoundException e) {
                    // 本页没有条码
                }
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return null;
    }

    private static List<BufferedImage> images(byte[] file) throws IOException {
        List<BufferedImage> list = new ArrayList<>();
        if (file == null || file.length < 4) {
            return list;
        }
        if (file[0] == '%' && file[1] == 'P' && file[2] == 'D' && file[3] == 'F') {
            try (PDDocument doc = PDDocument.load(file)) {
                PDFRenderer renderer = new PDFRenderer(doc);
                for (int i = 0; i < doc.getNumberOfPages(); i++) {
                    list.add(renderer.renderImageWithDPI(i, 200));
                }
            }
        } else if (file[0] == 'P' && file[1] == 'K') {
            // OFD 为 zip 包，二维码是其中的图片资源
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    if (e.getName().toLowerCase().matches(".*\\.(png|jpe?g|bmp|gif)")) {
                        BufferedImage img = ImageIO.read(new ByteArrayInputStream(zip.readAllBytes()));
                        if (img != null) {
                            list.add(img);
                        }
                    }
                }
            }
        } else {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(file));
            if (img != null) {
                list.add(img);
            }
        }
        return list;
    }

    private static InvoiceQr decode(BufferedImage img) {
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img)));
            for (Result r : new QRCodeMultiReader().decodeMultiple(bitmap, HINTS)) {
                String[] p = r.getText().trim().split(",", -1);
                if (p.length >= 6 && "01".equals(p[0]) && !p[3].isEmpty()) {
                    return new InvoiceQr(p);
                }
            }
        } catch (NotFoundException e) {
            return null;
        }
        return null;
    }
}
