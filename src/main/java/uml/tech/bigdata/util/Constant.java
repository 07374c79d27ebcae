/*
 * Holds shared string keys, command names, log table names and message topic names used across the
 * program, along with a list of integer command types.
 */
package uml.tech.bigdata.util;

public class Constant {
    public static final String RESULT = "RESULT";//反写kafka的字段
    public static final String ID = "params1";//解析kafka传输数据的字段
    public static final String COMMAND_TYPE = "params3";
    public static final String COMMAND_UPDATE = "UPDATE";//更新
    public static final String COMMAND_CONTROL = "CONTROL";//继电器操作
    public static final String COMMAND_SETARG = "SETARG";//设置终端参数

    public static final String F002 = "F002";
    public static final String F003 = "F003";
    public static final String F_143="143";

    /**
     * This array is static but not final, so any caller can reassign it or overwrite its five
     * codes.
     */
    public static Integer[] RESEND_COMMAND_TYPE = {1,5,7,9,12};

    public static final String TABLE_NAME_UPGRADE = "tb_upgrade_log";
    public static final String TABLE_NAME_LOCK = "tb_lock_log";
    public static final String TABLE_NAME_COMMAND = "tb_command_log";

    /**
     * These four topic names are not final, so unlike the constants above they can be reassigned
     * at runtime.
     */
    public static String COMMAND_TOPIC_G4 = "DS_REQUEST_NJ_GB4";//国网4
    public static String US_GENERAL_NJ = "US_GENERAL_NJ";
    public static String RESPONSE = "DS_RESPONSE_NJ_GB4";
    public static String RESPONSE_G3 = "DS_RESPONSE_NJ";
}
