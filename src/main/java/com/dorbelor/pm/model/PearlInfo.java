/*
 * Serializable holder of public fields, so whole instances pass through Java serialization.
 */
package com.dorbelor.pm.model;

import java.io.Serializable;

public class PearlInfo implements Serializable {

    public String name;
    public String image;
    public String details;
    public String contenthtml;
    public boolean flag;
    public int praisenum;
    public int pearlid;

}
