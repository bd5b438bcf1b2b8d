/*
 * Generates identifiers and sequence numbers: 32-character hex strings from java.util.UUID, digit
 * strings built by joining ID.genLongId values, timestamp or tax-number based batch numbers, and
 * prefixed counters. getBatchNumber and getNumber each take a DLock, keyed by org id or by cache
 * key, before building their value, so callers sharing a key are serialized. getNumber keeps the
 * last issued number in CacheHelper and reseeds it from stored entities when the cache is empty.
 * getBatchNoByTaxNo and getBatchNoForAisino build on getRandomNum, which joins enough long ids to
 * reach the requested length.
 */
package kd.imc.rim.common.utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UUID {
    /**
     * Target length of the batch numbers built by getBatchNoByTaxNo.
     */
    private static final int AISNO_BATCH_LENGTH = 32;

    /**
     * Digits counted per ID.genLongId value when getRandomNum works out how many ids to join.
     */
    private static final int ID_LENGTH = 19;

    /**
     * 根据UUID算法，生成32位随机数
     *
     * @return String 32位随机数
     */

    public static synchronized String next() {

        return randomUUID();
    }

    /**
     * 根据UUID算法，生成32位随机数
     *
     * @return String 32位随机数
     */
    public static synchronized String randomUUID() {
        // The canonical 36-character form loses its four hyphens, leaving 32 hex characters.
        String uuid = java.util.UUID.randomUUID().toString();
        uuid = uuid.replace("-", "");
        return uuid.toLowerCase();

    }

    /**
     * Same 32 hex characters as randomUUID with a "0" appended, so the result is 33 characters
     * long; there is no lower-casing step.
     */
    public static synchronized String randomUUIDZero() {
        String uuid = java.util.UUID.randomUUID().toString();
        uuid = uuid.replace("-", "");
        return uuid + "0";

    }

    public static String getBatchNumber() {
        StringBuilder keyBuilder = new StringBuilder();

        // The lock key contains the org id, so only callers in the same org wait for each other;
        // if tryLock with the 150000 timeout fails, a KDBizException is thrown.
        String lockKey = "batchNumberlock" + RequestContext.get().getOrgId();
        try (DLock lock = DLock.create(lockKey)) {
            boolean tryLockSuccess = lock.tryLock(150000L);

            if (tryLockSuccess) {
                // The result is only the 17-digit timestamp down to milliseconds.
                String timeStr = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
                keyBuilder.append(timeStr);
                return keyBuilder.toString();
            }else{
                throw new KDBizException("无法获取编号");
            }

        }

    }

    /**
     * @Description 获取批次号
     * @return String
     */
    public static String getBatchNo() {
        return UUID.getBatchNo("rim");
    }

    /**
     * @Description 获取批次号
     * @param prefix 前缀名称：rim-yyyyMMdd-longid
     * @return String
     */
    public static String getBatchNo(String prefix) {
        // An empty or null prefix falls back to "rim".
        if(StringUtils.isEmpty(prefix)){
            prefix = "rim";
        }
        // The random UUID is kept only if ID generation or formatting throws; otherwise the result
        // is prefix-yyyyMMdd-longId, with the date read back from the generated id.
        String batchNo = UUID.randomUUID();
        try {
            long longId = ID.genLongId();
            Date createTime = ID.getCreateTime(longId);
            StringBuilder sbr = new StringBuilder();
            batchNo = sbr.append(prefix).append('-').append(DateUtils.format(createTime, "yyyyMMdd")).append('-').append(longId).toString();
        } catch (Exception e) {
            //ignore
        }
        return batchNo;
    }

    public static String getBatchNoByTaxNo(String taxNo) {
        if(StringUtils.isEmpty(taxNo)){
            taxNo = "";
        }
        // Pads the tax number with random digits up to 32 characters; an empty or null tax number
        // gives 32 random digits. Example: an 18-character tax number asks for 14 digits.
        int length = AISNO_BATCH_LENGTH - taxNo.length();
        String batchNo = taxNo + UUID.getRandomNum(length);

        // A second top-up runs only if the first getRandomNum call returned fewer digits than it
        // was asked for.
        if(batchNo.length()< AISNO_BATCH_LENGTH){
            batchNo = batchNo + UUID.getRandomNum(AISNO_BATCH_LENGTH - batchNo.length());
        }

        return batchNo;
    }

    public static String getBatchNoForAisino(String taxNo) {
        // Tax number, then 8 random digits, then a 17-digit millisecond timestamp.
        String randomNum = getRandomNum(8);
        return  taxNo + randomNum + DateUtils.format(new Date(),"yyyyMMddHHmmssSSS");
    }

    public static String getRandomNum(int length) {
        StringBuilder result = new StringBuilder();

        // This is length divided by 19, rounded up. Example: 20 needs 2 ids, about 38 digits,
        // which are then cut to the last 20; 14 needs 1 id.
        int count = length % ID_LENGTH == 0 ? length / ID_LENGTH : length / ID_LENGTH + 1;
        for (int i = 0; i < count; i++) {
            result.append(ID.genLongId());
        }

        String randomNum = result.toString();
        // Keeps the trailing digits when the joined ids run past the requested length.
        if(randomNum.length() > length){
            randomNum = randomNum.substring(randomNum.length() - length);
        }

        return randomNum;
    }

    /**
     * 通过缓存获取下一个编码（数字部分至少4位）
     * @param numberPre
     * @param cacheKey
     * @param entityId
     * @return
     */
    public static String getNumber(String numberPre,String cacheKey, String entityId){
        // Uses "number" as the field that holds the code.
        return getNumber(numberPre,cacheKey,entityId,"number");
    }

    /**
     * 通过缓存获取下一个编码（数字部分至少4位）
     * @param numberPre
     * @param cacheKey
     * @param entityId
     * @param numberKey
     * @return
     */
    public static String getNumber(String numberPre,String cacheKey, String entityId,String numberKey){
        // The lock is per cache key, so the read, increment and write-back of one counter can't
        // interleave between callers.
        try (DLock lock = DLock.create("getNumberlock" + cacheKey)) {
        if (!lock.tryLock(150000L)) {
            throw new KDBizException("无法获取编号");
        }
        // The cache holds the last full number issued, prefix included, so the prefix is removed
        // to get back the digits.
        String cacheNumber = CacheHelper.get(cacheKey);
        if (StringUtils.isNotBlank(cacheNumber) && cacheNumber.contains(numberPre)) {
            cacheNumber = cacheNumber.replace(numberPre, "");
        }
        if (StringUtils.isBlank(cacheNumber)) {
            // When the cache is empty, loads entities whose numberKey starts with the prefix and
            // takes the largest all-digit suffix as the seed. Example: stored INV0007 gives 7, so
            // the next number is INV0008.
            DynamicObject[] dyObjArr = BusinessDataServiceHelper.load(entityId, numberKey,
                    new QFilter[]{new QFilter(numberKey, "like", numberPre+"%")});
            Integer numberMax = 1;
            Optional<Integer> optional = Arrays.stream(dyObjArr).map(v -> v.getString(numberKey).replace(numberPre, ""))
                    .filter(v -> Pattern.matches("^[0-9]+$", v)).map(v -> Integer.parseInt(v)).max((v, u) -> v.compareTo(u));
            if (optional.isPresent()) {
                numberMax = optional.get() ;
            }
            cacheNumber = numberMax.toString();
        }
        // A value that is not all digits, such as one left under a different prefix, restarts the
        // sequence at 0001.
        if (cacheNumber != null && Pattern.matches("^[0-9]+$", cacheNumber)) {
            Integer increment = Integer.parseInt(cacheNumber) + 1;
            cacheNumber = increment.toString();
        } else {
            cacheNumber = "0001";
        }
        // Left-pads to at least 4 digits; 12345 stays 5 digits long.
        while (cacheNumber.length() < 4){
            cacheNumber = "0" + cacheNumber;
        }
        cacheNumber = numberPre + cacheNumber;
        // Stores the full number so the next call continues from it.
        CacheHelper.put(cacheKey, cacheNumber);
        return cacheNumber;
        }
    }

}
