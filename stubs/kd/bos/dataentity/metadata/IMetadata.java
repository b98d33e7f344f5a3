// Stand-in for the platform's class: anything in metadata that has a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
