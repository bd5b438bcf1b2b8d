/*
 * Builds a zip voucher package in memory with one XBRL entry carrying IdentifyingCode B1. It
 * uploads the package to the attachment file service under /upload/v.zip for an org whose epinfo
 * has isvoucher 1, then passes that same path and name to ElectAccVoucherService.dealVoucher with
 * org 1. The result must have errcode 0000, and the stored rim_invoice row must have
 * original_state 0.
 */
package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import standin.Host;
import standin.Store;

/** 电子会计凭证：试点企业上传的 zip 凭证包（其他报销凭证）没有签名可验，按非原票入库。 */
class ElectAccVoucherServiceTest {

    @Test
    void zipVoucherIsSavedAsNotOriginal() throws Exception {
        Host.reset();
        Host.context(JSON.parseObject("{'user': 1001, 'org': 1}"));
        Host.seed(JSON.parseObject("{'bdm_org': [{'id': 1, 'epinfo': {'id': 11, 'number': 'T1', 'isvoucher': '1'}}]}"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // toByteArray is called only after the try block closes the zip, which finishes the open
        // entry and writes the central directory; bytes taken earlier would be an incomplete
        // archive.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("voucher.xbrl"));
            zip.write("<xbrl><IdentifyingCode>B1</IdentifyingCode></xbrl>".getBytes(StandardCharsets.UTF_8));
        }
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("v.zip", "/upload/v.zip", new ByteArrayInputStream(out.toByteArray())));
        JSONObject result = ElectAccVoucherService.dealVoucher("/upload/v.zip", "v.zip", 1L, null);
        assertEquals("0000", result.getString("errcode"));
        assertEquals("0", Store.records("rim_invoice").get(0).getString("original_state"));
    }
}
