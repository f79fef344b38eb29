// Stand-in for the host platform's kd.bos API: the type of a stored entity (a bill or base data).
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }
}
