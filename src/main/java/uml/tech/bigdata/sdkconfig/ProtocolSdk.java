package uml.tech.bigdata.sdkconfig;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.setting.dialect.Props;

import java.util.TreeMap;

/**
 * Parses protocol lines: '$'-separated fields, named by the protocol configuration per message
 * type (the first field), and a last field of comma-separated "key:value" pairs.
 */
public class ProtocolSdk {

    private final Props config;

    /**
     * @param url 协议配置地址 (classpath:, file: 或 http:)
     */
    public ProtocolSdk(String url) {
        config = new Props(URLUtil.url(url));
    }

    /**
     * @return 字段名到值的映射; 空行或未配置的类型为 null
     */
    public TreeMap<String, String> parseProtocolString(String line) {
        if (StrUtil.isBlank(line)) {
            return null;
        }
        // split drops trailing empty strings, so "A$B$" yields two fields and the pair field is
        // "B".
        String[] fields = line.split("\\$");
        String names = config.getStr(fields[0]);
        if (names == null) {
            return null;
        }
        TreeMap<String, String> map = new TreeMap<>();
        String[] keys = names.split(",");
        // Only the fields before the last are named, by position; surplus fields or names are
        // ignored.
        for (int i = 0; i < fields.length - 1 && i < keys.length; i++) {
            map.put(keys[i], fields[i]);
        }
        for (String pair : StrUtil.split(fields[fields.length - 1], ',')) {
            map.put(StrUtil.subBefore(pair, ':', false), StrUtil.subAfter(pair, ':', false));
        }
        return map;
    }
}
