/*
 * Holds the identity that all modules share: port, serial, type, subtype and version. It lets a
 * node tell whether a newly reported module still matches the one it holds. The constructors chain
 * from three to five arguments, and the three-argument form leaves the subtype null and the
 * version 0. processData returns false here, so a subclass that does not override it reports every
 * packet as unhandled.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.node.enums.NodeEnums;

public class BaseSensor {

    private final NodeEnums.ModuleType type;
    private final String serial;
    private final NodeEnums.ModuleLocation location;
    private NodeEnums.ModuleSubType moduleSubType;
    private byte version;

    /* Default constructor for stubbed modules */
    BaseSensor(NodeEnums.ModuleLocation location) {
        // Stubbed modules get a fixed serial, type NONE and version 0, so isOutdated reports a
        // change as soon as a module with another serial or type is reported.
        this(location, "000000000000", NodeEnums.ModuleType.NONE, NodeEnums.ModuleSubType.NONE, (byte)0);
    }

    protected BaseSensor(NodeEnums.ModuleLocation location, String serial, NodeEnums.ModuleType type) {
        this.type = type;
        this.serial = serial;
        this.location = location;
    }

    protected BaseSensor(NodeEnums.ModuleLocation location, String serial, NodeEnums.ModuleType type, NodeEnums.ModuleSubType subType) {
        this(location, serial, type);
        this.moduleSubType = subType;
    }

    BaseSensor(NodeEnums.ModuleLocation location, String serial, NodeEnums.ModuleType type, NodeEnums.ModuleSubType subType, byte version) {
        this(location, serial, type, subType);
        this.version = version;
    }

    void setSubType(NodeEnums.ModuleSubType type){
        moduleSubType = type;
    }

    public NodeEnums.ModuleSubType getSubtype(){
        return moduleSubType;
    }

    public NodeEnums.ModuleLocation getConnectedPort(){
        return this.location;
    }

    public String getSerialNumber() {
        return serial;
    }

    void setVersion(byte version){
        this.version = version;
    }

    public byte getVersion(){
        return this.version;
    }

    public NodeEnums.ModuleType getModuleType(){
        return this.type;
    }

    boolean processData(byte header, byte[] data, int offset, int length) {
        return false;
    }

    /**
     * Any differing field makes the module outdated. For CHROMA the passed version is ignored, and
     * the stored version is compared with the one the new subtype maps to, which is how
     * ChromaDevice sets its version. For example, Chroma21 maps to 5, so a stored 5 counts as
     * current. equals is called on this.serial, so the stored serial must not be null.
     */
    boolean isOutdated(NodeEnums.ModuleType _type, NodeEnums.ModuleSubType _subType, byte version, String _serial) {
        return  _type != this.type ||
                _subType != moduleSubType ||
                (_type == NodeEnums.ModuleType.CHROMA && ChromaDevice.GetVersionFromSubType(_subType) != this.version) ||
                (_type != NodeEnums.ModuleType.CHROMA && version != this.version) ||
                !this.serial.equals(_serial);
    }


}
