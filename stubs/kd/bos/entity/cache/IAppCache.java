// Stand-in for the platform's interface: the cache of one application, shared by its pages.
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
