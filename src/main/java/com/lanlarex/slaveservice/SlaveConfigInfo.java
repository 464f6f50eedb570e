/*
 * Parses one comma-separated slave setting into address, port, user name, password, I/O point and
 * an optional failed-communication string; ordering and toString use the raw text.
 */
package com.lanlarex.slaveservice;

import com.dallelor.janoslib.utils.StringUtils;

public class SlaveConfigInfo implements Comparable
{
    private String _value;
    public String Username;
    public String Password;
    public String IOPoint;
    public String IPAddress;
    public int Port;
    public String FailedCommString = "hold-last-state";

    public SlaveConfigInfo(String keyValue)
    {
        _value = keyValue;
        
        String[] parts = StringUtils.split(keyValue, ",");
        
        IPAddress = parts[0].trim();
        
        // At least five fields are required; an empty port leaves Port at 0, while "0" becomes
        // 9200.
        if (!parts[1].trim().equals("")) {
            Port = Integer.parseInt(parts[1].trim());
            if (Port == 0) Port = 9200;
        }
        
        Username = parts[2].trim();
        Password = parts[3].trim();
        IOPoint = parts[4].trim();
        if (5 < parts.length) {
            FailedCommString = parts[5].trim();
        }
    }

    @Override
    public int compareTo(Object obj)
    {
        SlaveConfigInfo config = (SlaveConfigInfo) obj;
        // Sorts by the raw setting text.
        return _value.compareTo(config._value);
    }

    @Override
    public String toString()
    {
        return _value;
    }
}
