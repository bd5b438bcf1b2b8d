/*
 * Builds the shared fixture for the collector tests. It makes one JSON script that seeds
 * organisation 1 with a tax number, the invoice-cloud client settings and a two-invoice registry,
 * adds any extra tables and script, and Host then runs it. Tests seed through open or run, open
 * forms with form, drive them with fire and custom, and read results back with result.
 * invoiceImage and coverImage write the PNG files that upload and scan events later name.
 */
package kd.imc.rim.formplugin.collector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.file.utils.QrcodeUtil;
import standin.Host;

/** 收票台的测试环境：组织 1（有税号）、发票云授权、发票库两张票（纸质专票 00112233、电子普票 12345678）。 */
public final class Desk {
    /**
     * QR payload for invoiceImage. Its code, number, amount, date and check-code fields repeat
     * those of the second registry invoice, so recognising the image leads to that invoice.
     */
    static final String QR = "01,10,044001900111,12345678,100.00,20230506,12345678901234567890,";

    private Desk() {
    }

    /** 建存储与发票云替代；data 为追加的记录（JSON 对象的内容，可空）。 */
    public static void open(String data) {
        // Seeds only: no run member is added, the result is dropped, and the current directory
        // serves as the file root.
        run(data, null, Path.of("."));
    }

    /** 同 open，再像脚本一样运行 run（JSON，可空），返回运行的结果；文件相对于 dir。 */
    public static JSONObject run(String data, String run, Path dir) {
        // data is spliced in after a comma inside the data object, so it must be one or more
        // name-to-array members without outer braces, as the UNCHECKED fragments in the tests are.
        // run becomes the value of a top-level run member.
        String script = "{\"context\": {\"tenant\": \"t1\", \"user\": 1001, \"org\": 1}, \"cloud\": true, \"data\": {"
            + "\"bos_org\": [{\"id\": 1, \"number\": \"A01\", \"name\": \"测试组织\"}],"
            + "\"bdm_org\": [{\"id\": 1, \"name\": \"测试组织\", \"epinfo\": {\"id\": 11, \"number\": \"91440300MA5TEST01X\", \"name\": \"测试组织\"}}],"
            + "\"invsm_param_configuration\": ["
            + "{\"config_type\": \"dim_imc_config_fpy\", \"config_key\": \"dim_imc_config_fpy_clientid\", \"config_value\": \"c1\"},"
            + "{\"config_type\": \"dim_imc_config_fpy\", \"config_key\": \"dim_imc_config_fpy_clientsecret\", \"config_value\": \"s1\"}]"
            + (data == null ? "" : "," + data) + "},"
            + "\"registry\": [{\"invoiceType\": \"4\", \"invoiceCode\": \"4403191130\", \"invoiceNo\": \"00112233\","
            + "\"invoiceDate\": \"2023-05-06\", \"invoiceAmount\": 100.00, \"totalTaxAmount\": 13.00, \"totalAmount\": 113.00,"
            + "\"salerName\": \"深圳测试销售有限公司\", \"buyerName\": \"测试组织\", \"buyerTaxNo\": \"91440300MA5TEST01X\","
            + "\"items\": [{\"goodsName\": \"软件服务\", \"detailAmount\": 100.00, \"taxRate\": 0.13, \"taxAmount\": 13.00}]},"
            + "{\"invoiceType\": \"1\", \"invoiceCode\": \"044001900111\", \"invoiceNo\": \"12345678\", \"invoiceDate\": \"2023-05-06\","
            + "\"invoiceAmount\": 100.00, \"totalTaxAmount\": 6.00, \"totalAmount\": 106.00, \"checkCode\": \"12345678901234567890\","
            + "\"salerName\": \"广州测试餐饮有限公司\", \"buyerName\": \"测试组织\", \"buyerTaxNo\": \"91440300MA5TEST01X\"}]"
            + (run == null ? "" : ", \"run\": " + run) + "}";
        // Drops cached invoice-cloud settings so the client settings seeded by this script are
        // read, not ones left by an earlier test.
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        // OrderedField keeps the members in the order they are written when the script is parsed.
        return Host.run(JSON.parseObject(script, Feature.OrderedField), dir);
    }

    /** 越过许可检查打开表单（不发 preOpenForm）。 */
    public static FormView form(String formId, Map<String, Object> params, Class<?> plugin) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        if (params != null) {
            p.setCustomParams(params);
        }
        // The plugin is attached by class name before the form is opened. A null params map leaves
        // the custom params unset.
        FormView view = Host.createView(p, plugin.getName());
        Host.openForm(view);
        return view;
    }

    public static void fire(FormView view, String event, Path dir) {
        Host.fire(view, JSON.parseObject(event), dir);
    }

    /** 控件发来的自定义事件（参数为 JSON）。 */
    public static void custom(FormView view, String key, String eventName, Object eventArgs) {
        // String arguments pass through unchanged, as the plain-text dialog events need. Maps and
        // other objects are serialised to JSON first.
        Host.customEvent(view, key, eventName, eventArgs instanceof String ? (String) eventArgs : JSON.toJSONString(eventArgs));
        // Waits for the thread pools so that work started by the event is finished before the
        // caller asserts.
        kd.bos.threads.ThreadPools.awaitAll();
    }

    /** 电子普票 12345678 的二维码图片。 */
    public static Path invoiceImage(Path dir) throws IOException {
        return Files.write(dir.resolve("invoice.png"), QrcodeUtil.encode(QR, 300, 300));
    }

    /** 单据封面：单据号的一维码。 */
    public static Path coverImage(Path dir, String expenseNum) throws IOException, WriterException {
        Path file = dir.resolve("cover.png");
        // CODE_128 barcode of 300 by 80 pixels with a margin of 10, carrying expenseNum as its
        // text and written as PNG to cover.png.
        MatrixToImageWriter.writeToPath(new MultiFormatWriter().encode(expenseNum, BarcodeFormat.CODE_128, 300, 80,
            Map.of(EncodeHintType.MARGIN, 10)), "png", file);
        return file;
    }

    public static JSONObject result(FormView view) {
        return Host.result(view);
    }
}
