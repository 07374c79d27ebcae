/*
 * Labels for numeric reply results; each constant's ordinal equals the number in its name, which
 * StreamingApp relies on when it builds "V_n" and compares ordinals.
 */
package uml.tech.bigdata.bean;

public enum ReplyStatusEnum {
    V_0("成功"),
    V_1("失败"),
    V_2("消息有误"),
    V_3("不支持"),
    V_4("下载成功"),
    V_5("下载失败"),
    V_6("升级成功"),
    V_7("升级失败"),
    V_8("锁车成功"),
    V_9("锁车失败"),
    V_10("设备不在线"),
    V_11("下发成功"),
    V_12("下发失败"),
    V_13("过期");


    String code;

    ReplyStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

}
