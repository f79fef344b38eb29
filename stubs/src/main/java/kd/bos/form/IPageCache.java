// Stand-in for the host platform's kd.bos API: the page cache of one open form (text by key).
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
