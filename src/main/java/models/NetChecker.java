/*
 * Holds the values of one network check for a device: a result string, physical and virtual ids,
 * software version, the protocol and port used to build its camera URL, a certificate string and a
 * list of per-interface addresses. It is a plain data holder with a getter and setter for each
 * field and no validation.
 */
package models;

import java.util.List;

public class NetChecker {


    private String result;
    private String physical_id;
    private String scc_protocol;
    /**
     * Defaults to 0 until set, unlike the other fields, which stay null.
     */
    private int scc_port;
    /**
     * Each entry pairs an eth0 and a wlan0 address string; the list is null until set.
     */
    private List<IpAggresses> ipAggressesList;
    private String virtual_id;
    private String sw_version;
    private String awsiot_cert;



    public String getSw_version() {
        return sw_version;
    }

    public void setSw_version(String sw_version) {
        this.sw_version = sw_version;
    }

    public String getPhysical_id() {
        return physical_id;
    }

    public void setPhysical_id(String physical_id) {
        this.physical_id = physical_id;
    }

    public String getScc_protocol() {
        return scc_protocol;
    }

    public void setScc_protocol(String scc_protocol) {
        this.scc_protocol = scc_protocol;
    }

    public int getScc_port() {
        return scc_port;
    }

    public void setScc_port(int scc_port) {
        this.scc_port = scc_port;
    }

    public List<IpAggresses> getIpAggressesList() {
        return ipAggressesList;
    }

    public void setIpAggressesList(List<IpAggresses> ipAggressesList) {
        this.ipAggressesList = ipAggressesList;
    }


    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }


    public String getVirtual_id() {
        return virtual_id;
    }

    public void setVirtual_id(String virtual_id) {
        this.virtual_id = virtual_id;
    }

    public String getAwsiot_cert() {
        return awsiot_cert;
    }

    public void setAwsiot_cert(String awsiot_cert) {
        this.awsiot_cert = awsiot_cert;
    }

    /**
     * Declared as a non-static inner class, so each instance needs an enclosing NetChecker to be
     * created.
     */
    public class IpAggresses {
        private String eth0;
        private String wlan0;

        public String getEth0() {
            return eth0;
        }

        public void setEth0(String eth0) {
            this.eth0 = eth0;
        }

        public String getWlan0() {
            return wlan0;
        }

        public void setWlan0(String wlan0) {
            this.wlan0 = wlan0;
        }
    }
 }
