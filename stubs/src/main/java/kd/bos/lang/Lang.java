// Stand-in for the host platform's kd.bos API: the user languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
