// Stand-in for the platform's class: a bill's data model.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
}
