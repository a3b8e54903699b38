/*
 * Holds the name, address and register strings of one NSD entry, all null after the no-argument
 * constructor; the fields are public and also reachable through getters and setters.
 */
package models;

public class Nsd {

    // Create instance fields for each NSD entry.
    public String nsdName;
    public String nsdAddress;
    public String nsdRegister;

    // Create constructors.
    public Nsd(){
        this.nsdName=null;
        this.nsdAddress=null;
        this.nsdRegister=null;
    }

    // Add getters and setters
    public String getNsdName() {
        return nsdName;
    }

    public void setNsdName(String nsdName) {
        this.nsdName = nsdName;
    }

    public String getNsdAddress() {
        return nsdAddress;
    }

    public void setNsdAddress(String nsdAddress) {
        this.nsdAddress = nsdAddress;
    }

    public String getNsdRegister() {
        return nsdRegister;
    }

    public void setNsdRegister(String nsdRegister) {
        this.nsdRegister = nsdRegister;
    }

}
