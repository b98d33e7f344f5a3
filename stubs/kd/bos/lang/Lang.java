// Stand-in for the platform's class: the user's language.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
