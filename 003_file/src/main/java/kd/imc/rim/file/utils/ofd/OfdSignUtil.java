/*
 * Verifies the signature inside an OFD package (a ZIP archive) and extracts certificate details.
 * verifySignAndGetCerInfo decompresses the archive into a map from entry path to bytes. It follows
 * OFD.xml to the signatures list, then to one signature XML, and checks each referenced file's
 * digest against its CheckValue. It then passes the SignedValue bytes and the Base64 SM3 digest of
 * the signature XML to checkSignValue, which parses the ASN.1 data, compares the embedded hash,
 * verifies the SM2 signature and collects certificate fields through checkCertIsTrue and
 * getCertInfo. Every failure is logged and thrown as a KDException rather than returned.
 */
package kd.imc.rim.file.utils.ofd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.constant.ErrorCodeConstant;
import kd.imc.rim.file.utils.Base64Util;
import kd.imc.rim.file.utils.CompressHelper;
import kd.imc.rim.file.utils.HexUtil;
import kd.imc.rim.file.utils.SM2Util;
import kd.imc.rim.file.utils.SM3Util;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.x509.Certificate;
import org.dom4j.Element;

public class OfdSignUtil {

    /**
     * Shared logger; each failure path logs its error code before throwing.
     */
    private static Log LOGGER = LogFactory.getLog(OfdSignUtil.class);

    /**
     * The returned map comes from getCertInfo: "issuedInfo" is always present and "userInfo" only
     * when fullFlag is true. When taxFlag is set, the issuer fingerprint must also match a fixed
     * value.
     */
    public static Map<String, Object> verifySignAndGetCerInfo(byte[] fileBytes, boolean fullFlag, boolean taxFlag) {
        //1.解析ZIP文件，获取文件Map
        Map<String, byte[]> decompressFileMap = CompressHelper.decompress(fileBytes);

        //2. 获取Signatures.xml
        byte[] ofdMainByte = decompressFileMap.get("OFD.xml");
        // The Signatures path is read from the DocBody element of OFD.xml and used directly as a
        // key into the decompressed map, so it must match an archive entry name exactly.
        String signaturesPath = OfdReadUtil.getTextByPath(ofdMainByte, "DocBody/Signatures");
        byte[] signaturesByte = decompressFileMap.get(signaturesPath);
        Element signaturesEle = OfdReadUtil.getElementByByte(signaturesByte);

        //3.获取Signature，得到 SignedInfo/Reference（CheckValue）
        String maxSignId = signaturesEle.elementText("MaxSignId");
        //得到签章Signature.xml
        String signaturePath = getSignaturePath(maxSignId, signaturesEle);
        // BaseLoc is combined with the Signatures file path through getDirPath before the lookup,
        // so a location written relative to that file can still find its entry.
        signaturePath = OfdReadUtil.getDirPath(signaturePath, signaturesPath);
        byte[] signatureByte = decompressFileMap.get(signaturePath);
        Element signatureEle = OfdReadUtil.getElementByByte(signatureByte);
        //3.1 获取 signatureEle 的 SignedInfo
        Element signedInfoEle = signatureEle.element("SignedInfo");
        //3.2 校验摘要
        Element referencesEle = signedInfoEle.element("References");
        // CheckMethod is read once from References and applies to every Reference checked below.
        String checkMethod = referencesEle.attributeValue("CheckMethod");
        //依次检验摘要信息，和 CheckValue值是否匹配
        checkHashValue(referencesEle, checkMethod, decompressFileMap);
        
        //4.1 获取Signature 的签章值
        String signedValuePath = signatureEle.elementText("SignedValue");
        // SignedValue is located the same way as BaseLoc, but relative to the signature XML's own
        // path.
        signedValuePath = OfdReadUtil.getDirPath(signedValuePath, signaturePath);
        // The digest passed on is taken over the raw signature XML bytes, and the signed value's
        // embedded hash must equal it. Any change to that XML after signing therefore fails the
        // later comparison.
        byte[] signedValueByte = decompressFileMap.get(signedValuePath);
        //根据摘要值 验证签章，封装证书信息
        Map<String, Object> certMap = checkSignValue(signedValueByte, SM3Util.doDigestToBase64Str(signatureByte)
        		, fullFlag, taxFlag);
        return certMap;
    }

    /**
     * Never returns false: it returns true only when verification completes, and any failure
     * propagates as a KDException. Passing fullFlag false skips the issuer name, validity and
     * holder parsing.
     */
    public static boolean verifySign(byte[] fileBytes, boolean taxFlag) {
    	// 3.4 校验签章值，验证签章
    	verifySignAndGetCerInfo(fileBytes, false, taxFlag);
    	return true;
    }
    
    /**
     * 获取签章 文件路径，默认取 Signature标签下第一个
     * @param maxSignId
     * @param signaturesEle
     * @return
     */
    private static String getSignaturePath(String maxSignId, Element signaturesEle) {
        // Selection order is the Signature whose ID equals MaxSignId, and otherwise the first
        // Signature element. For example, with MaxSignId "s002" and entries s001 and s002, the
        // BaseLoc of s002 is used; a blank MaxSignId falls back to s001.
        String signaturePath = null;
        //根据 maxSignId ，获取 Signature 的 BaseLoc
        if (maxSignId != null && !"".equals(maxSignId.trim())) {
            List<Element> signaturesEleList = signaturesEle.elements("Signature");
            for (Element signatureEle : signaturesEleList) {
                if(maxSignId.equals(signatureEle.attributeValue("ID"))){
                    signaturePath = signatureEle.attributeValue("BaseLoc");
                    break;
                }
            }
        }
        // This also covers a MaxSignId that matches no ID attribute.
        if(signaturePath == null && signaturesEle != null) {
            signaturePath = signaturesEle.element("Signature").attributeValue("BaseLoc");
        }
        //保证数据格式
        if (signaturePath != null && signaturePath.startsWith("/")) {
            // Archive entry names carry no leading slash, so "/Doc_0/Signs/Signature.xml" becomes
            // "Doc_0/Signs/Signature.xml".
            signaturePath = signaturePath.substring(1);
        }
        return signaturePath;
    }

    /**
     * 校验 文件 摘要信息 是否一致
     * @param referencesEle
     * @param checkMethod
     * @param decompressFileMap
     */
    private static void checkHashValue(Element referencesEle, String checkMethod, Map<String, byte[]> decompressFileMap) {
        // Every Reference must match; the first mismatch aborts the whole check.
        List<Element> elementList = referencesEle.elements("Reference");
        for (Element referenceEle : elementList) {
            String filePath = referenceEle.attributeValue("FileRef");
            String checkValue = referenceEle.elementText("CheckValue");
            if(filePath.startsWith("/")) {
            	filePath = filePath.substring(1);
            }
            byte[] fileByte = decompressFileMap.get(filePath);
            String hashValue = null;
            // Only this CheckMethod produces a digest. For any other method hashValue stays null
            // and the reference is rejected as a hash mismatch. The comparison is between strings,
            // so CheckValue must hold the Base64 form of the SM3 digest.
            if ("1.2.156.10197.1.401".equals(checkMethod)) {
                hashValue = SM3Util.doDigestToBase64Str(fileByte);
            } 
            //扩展其他加密方式
            if(hashValue == null || !hashValue.equals(checkValue)) {
            	LOGGER.error(ErrorCodeConstant.HASH_NOT_CORRECT.toString());
                throw new KDException(ErrorCodeConstant.HASH_NOT_CORRECT);
            }
        }
    }
    
    /**
     * 校验 签章值是否正确
     * @param signFileByte
     * @param signFileHash
     * @return
     */
    private static Map<String, Object> checkSignValue(byte[] signFileByte, String signFileHash
    		, boolean fullFlag, boolean taxFlag) {
    	try {
			// The SignedValue entry is parsed as DER, and its top-level object must be a sequence
			// or the cast fails.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(signFileByte);
			ASN1StreamParser asn1StreamParser = new ASN1StreamParser(inputStream);
			ASN1Encodable asn1Encodable = asn1StreamParser.readObject();
			ASN1Sequence asn1Sequence = (ASN1Sequence) asn1Encodable.toASN1Primitive();
			//首个元素是否为对象标识符，区分标准签名 和 落地签名
			if(asn1Sequence.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
				// 标准签名
				return checkStandardSignValue(asn1Sequence, signFileHash, fullFlag, taxFlag);
			}else {
				// 落地签名
				ASN1Sequence sealInfoSeq = (ASN1Sequence)asn1Sequence.getObjectAt(0);
				// In this form, element 0 is the seal info sequence, element 1 holds the
				// certificate as an octet string and element 3 holds the signature as a bit
				// string. Item 3 of the seal info holds the hash compared below.
				DEROctetString cerStr = (DEROctetString)asn1Sequence.getObjectAt(1);
				//落地签名 验证证书信息
				Map<String, Object> certMap = checkCertIsTrue(cerStr.getOctets(), fullFlag, taxFlag);
				DERBitString hashDer = (DERBitString)sealInfoSeq.getObjectAt(3);
				//保存的摘要 不是直接的文件摘要信息 需要取 '签名值类型' 值，DLsequence 的第四个值
				String originalHash = Base64Util.base64encoder(hashDer.getBytes());
				// Both sides are Base64 strings: the stored hash and the SM3 digest of the
				// signature XML.
				if(!originalHash.equals(signFileHash)) {
					LOGGER.error(ErrorCodeConstant.HASH_NOT_CORRECT.toString());
					throw new KDException(ErrorCodeConstant.HASH_NOT_CORRECT);
				}
				//签名值是对 TBS_Sign 的签名
				checkSignBytes(cerStr.getOctets(), sealInfoSeq.getEncoded(ASN1Encoding.DER),
						((DERBitString)asn1Sequence.getObjectAt(3)).getBytes());
				return certMap;
			}
    	}catch (KDException ke) {
			// Rethrowing keeps the specific error code from the inner checks. Any other exception,
			// such as a ClassCastException from an unexpected ASN.1 shape, is wrapped as
			// CHECK_SIGN_ERROR.
			throw ke;
		}catch (Exception e) {
			LOGGER.error(ErrorCodeConstant.CHECK_SIGN_ERROR.toString(), e);
			throw new KDException(e, ErrorCodeConstant.CHECK_SIGN_ERROR);
		}
    }
    
    private static Map<String, Object> checkStandardSignValue(ASN1Sequence asn1Sequence, String signFileHash
    		, boolean fullFlag, boolean taxFlag) throws IOException {
    	// Element 1 is a tagged object that wraps the signed data. Only the first entry of its
    	// element-4 set is used as the signer, and element 3 of that signer is the tagged
    	// attribute block.
    	DLSequence signedDataSeq = (DLSequence) ((DLTaggedObject) asn1Sequence.getObjectAt(1)).getBaseObject();
        DLSequence signerInfoSeq = (DLSequence) ((DLSet) signedDataSeq.getObjectAt(4)).getObjectAt(0);
        DLSequence hashDataSeq = (DLSequence) ((DLTaggedObject) signerInfoSeq.getObjectAt(3)).getBaseObject();
        // The hash is taken from the value set of the third attribute. These positions are fixed,
        // so a different attribute order breaks a cast or the comparison.
        DLSet hashDataSet = (DLSet) ((DLSequence) hashDataSeq.getObjectAt(2)).getObjectAt(1);
        byte[] hashDataBytes = ((DEROctetString) hashDataSet.getObjectAt(0)).getOctets();
        String hashDataBase64 = Base64Util.base64encoder(hashDataBytes);
        if(!hashDataBase64.equals(signFileHash)) {
        	LOGGER.error(OfdErrorType.HASH_NOT_CORRECT.toString());
            throw new KDException(OfdErrorType.HASH_NOT_CORRECT);
        }
        //签名证书取 certificates 的第一个，签名值是对签名属性(SET)的签名
        byte[] cerBytes = ASN1Set.getInstance((ASN1TaggedObject) signedDataSeq.getObjectAt(3), false).getObjectAt(0)
                .toASN1Primitive().getEncoded(ASN1Encoding.DER);
        // The certificate is the first entry of the implicitly tagged set at element 3 of the
        // signed data, re-encoded as DER before use.
        Map<String, Object> certMap = checkCertIsTrue(cerBytes, fullFlag, taxFlag);
        // The signed content is the attribute block re-encoded as a DER SET, because the implicit
        // tag is replaced by getInstance(..., false). The signature is the octet string at element
        // 5 of the signer.
        checkSignBytes(cerBytes, ASN1Set.getInstance((ASN1TaggedObject) signerInfoSeq.getObjectAt(3), false)
                .getEncoded(ASN1Encoding.DER), ((ASN1OctetString) signerInfoSeq.getObjectAt(5)).getOctets());
    	return certMap;
    }

    /**
     * 用证书公钥验证签名值
     */
    private static void checkSignBytes(byte[] cerBytes, byte[] signedBytes, byte[] signBytes) throws IOException {
        // The subject public key info is DER-encoded and passed to SM2Util.verify together with
        // the signed content and the signature; a false result raises SIGN_NOT_CORRECT.
        byte[] publicKey = Certificate.getInstance(cerBytes).getSubjectPublicKeyInfo().getEncoded();
        if (!SM2Util.verify(publicKey, signedBytes, signBytes)) {
            LOGGER.error(ErrorCodeConstant.SIGN_NOT_CORRECT.toString());
            throw new KDException(ErrorCodeConstant.SIGN_NOT_CORRECT);
        }
    }
    
    /**
     * 获取证书中的信息
     * @param signFileByte
     * @param fullFlag 是否获取全部
     * @return
     * @throws IOException
     * @throws ParseException
     */
    private static Map<String, Object> getCertInfo(byte[] signFileByte, boolean fullFlag) throws IOException, ParseException {
    	ByteArrayInputStream inputStream = new ByteArrayInputStream(signFileByte);
		ASN1StreamParser asn1StreamParser = new ASN1StreamParser(inputStream);
		ASN1Encodable asn1Encodable = asn1StreamParser.readObject();
		ASN1Sequence asn1Sequence = (ASN1Sequence) asn1Encodable.toASN1Primitive();
        //证书值
        ASN1Sequence certSequence = (ASN1Sequence)asn1Sequence.getObjectAt(0);
        // A certificate sequence with fewer than 7 elements makes this method return null instead
        // of a map.
        if(certSequence.size() < 7) {
        	return null;
        }
        //扩展项
        ASN1Sequence extSeq = (ASN1Sequence) ((ASN1TaggedObject)certSequence.getObjectAt(7)).getBaseObject();
        // The issuer fingerprint is looked up among the certificate extensions and stays null when
        // none matches.
        String issuedStr = null;
        if(extSeq != null) {
            // As a fast path, the entry is taken by position: index 4 when there are 18 extensions
            // and index 2 when there are 13. If that entry's identifier is not ISSUED_IDENTIFIES,
            // the extensions are scanned in order and the first match is used.
            ASN1Sequence issuedSeq = null;
        	//证书校验值
            if(extSeq.size() == 18) {
            	issuedSeq = (ASN1Sequence)extSeq.getObjectAt(4);
            }else if(extSeq.size() == 13) {
            	issuedSeq = (ASN1Sequence)extSeq.getObjectAt(2);
            }
            if(issuedSeq == null || !OfdConstants.ISSUED_IDENTIFIES.equals(issuedSeq.getObjectAt(0))) {
            	for (int i = 0; i < extSeq.size(); i++) {
					String identifies = ((ASN1Sequence)extSeq.getObjectAt(i)).getObjectAt(0).toString();
					if(OfdConstants.ISSUED_IDENTIFIES.equals(identifies)) {
						issuedSeq = (ASN1Sequence)extSeq.getObjectAt(i);
						break;
					}
				}
            }
            if(issuedSeq != null) {
                // The first 8 hex characters (4 bytes) are dropped. For example, a 24-byte value
                // gives 48 hex characters, of which 40 remain as FINGER_PRINT.
                String iHexStr = HexUtil.encodeHexStr(((ASN1OctetString)issuedSeq.getObjectAt(1)).getOctets());
                issuedStr = iHexStr.substring(8);
            }
        }
        
        Map<String, Object> paramMap = new HashMap<String, Object>(8);
        Map<String, String> issuedMap = new HashMap<String, String>(8);
        // FINGER_PRINT is stored even when it is null.
        issuedMap.put("FINGER_PRINT", issuedStr);
        if(fullFlag) {
        	//签发人信息
        	ASN1Sequence issuedSeq = (ASN1Sequence)certSequence.getObjectAt(3);
        	// The first three name entries are read by position as C, OU and CN; an entry that is
        	// absent yields null.
        	String inssuedCStr = getCertInfoStrBySeq(issuedSeq, 0);
        	String inssuedOUStr = getCertInfoStrBySeq(issuedSeq, 1);
        	String inssuedCNStr = getCertInfoStrBySeq(issuedSeq, 2);
            issuedMap.put("C", inssuedCStr);
            issuedMap.put("OU", inssuedOUStr);
            issuedMap.put("CN", inssuedCNStr);
            
            //时间
            ASN1Sequence validitySeq = (ASN1Sequence)certSequence.getObjectAt(4);
            // Both times must be encoded as UTCTime or the cast fails; they are stored as epoch
            // milliseconds in string form.
            Date certStartDate = ((ASN1UTCTime)validitySeq.getObjectAt(0)).getDate();
            Date certEndDate = ((ASN1UTCTime)validitySeq.getObjectAt(1)).getDate();
            issuedMap.put("START_TIME", String.valueOf(certStartDate.getTime()));
            issuedMap.put("END_TIME", String.valueOf(certEndDate.getTime()));
	        
            //持有人信息
            ASN1Sequence useSeq = (ASN1Sequence)certSequence.getObjectAt(5);
        	// The holder name is read by the same positional C, OU and CN rule as the issuer.
        	String useCStr = getCertInfoStrBySeq(useSeq, 0);
        	String useOUStr = getCertInfoStrBySeq(useSeq, 1);
        	String useCNStr = getCertInfoStrBySeq(useSeq, 2);
        	Map<String, String> userMap = new HashMap<String, String>();
        	userMap.put("C", useCStr);
        	userMap.put("OU", useOUStr);
        	userMap.put("CN", useCNStr);
        	// The holder fingerprint always comes from the extension at index 3, whatever its
        	// identifier, and its first 4 hex characters are dropped. For example, a 22-byte value
        	// gives 44 hex characters, of which 40 remain.
        	String userStr = HexUtil.encodeHexStr(((ASN1OctetString)((ASN1Sequence)extSeq.getObjectAt(3)).getObjectAt(1)).getOctets());
        	userStr = userStr.substring(4);
        	userMap.put("FINGER_PRINT", userStr);
        	paramMap.put("userInfo", userMap);
        }
        // "issuedInfo" is always added, while "userInfo" appears only on the full path.
        paramMap.put("issuedInfo", issuedMap);
        return paramMap;
    }
    
    /**
     * 落地签名 验证证书真实性
     * @param signFileByte
     * @return
     */
    private static Map<String, Object> checkCertIsTrue(byte[] signFileByte, boolean fullFlag, boolean taxFlag) {
        //证书值
    	Map<String, Object> certInfoMap;
		// Read errors are turned into SIGN_READ_CERT_ERROR. Cast errors are runtime exceptions, so
		// they pass through this catch and reach the generic handler in checkSignValue.
		try {
			certInfoMap = getCertInfo(signFileByte, fullFlag);
		} catch (IOException | ParseException e) {
			LOGGER.error(ErrorCodeConstant.SIGN_READ_CERT_ERROR.toString());
            throw new KDException(e, ErrorCodeConstant.SIGN_READ_CERT_ERROR);
		}
        // With taxFlag set, the issuer fingerprint must equal the fixed hex constant. Any other
        // value, including null, throws SIGN_CERT_NOT_CORRECT.
        if(taxFlag) {
        	//签发人信息
            Map<String, Object> issuedInfoMap = (Map<String, Object>)certInfoMap.get("issuedInfo");
        	String issuedStr = (String)issuedInfoMap.get("FINGER_PRINT");
        	if(!"b8b09a6007ea05b7b0b7e7cb42763129971576b3".equals(issuedStr)) {
                LOGGER.error(ErrorCodeConstant.SIGN_CERT_NOT_CORRECT.toString());
                throw new KDException(ErrorCodeConstant.SIGN_CERT_NOT_CORRECT);
            } 
        }
        return certInfoMap;
    }
    
    /**
     * Each name entry is a SET; this takes its first type-and-value pair and returns the value's
     * string form. A null sequence or an index past its size returns null.
     */
    private static String getCertInfoStrBySeq(ASN1Sequence issuedSeq, int index) {
    	String str = null;
		if(issuedSeq != null && issuedSeq.size() > index) {
			str = ((ASN1Sequence)((ASN1Set)issuedSeq.getObjectAt(index)).getObjectAt(0)).getObjectAt(1).toString();
		}
		return str;
    }
}
