/*
 * Holds the choices for setting up a red packet: lists of string maps for sex, age and car price,
 * and a list of AreaInfo under pca, each read and set as a whole list.
 */
package com.zentafen.carsmileseller.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class RedPacketSetting implements Serializable{

    /**
     * A fixed version id keeps serialized copies readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 11L;


    private List<Map<String,String>> sex;
    public List<Map<String,String>> getSex() {
        return sex;
    }
    public void setSex(List<Map<String,String>> sex) {
        this.sex = sex;
    }

    private List<Map<String,String>> age ;
    public List<Map<String,String>> getAge() {
        return age;
    }
    public void setAge(List<Map<String,String>> age) {
        this.age = age;
    }

    private List<Map<String,String>> car_price;
    public List<Map<String,String>> getCar_price() {
        return car_price;
    }
    public void setCar_price(List<Map<String,String>> car_price) {
        this.car_price = car_price;
    }


    private List<AreaInfo> pca ;

    public List<AreaInfo> getPca() {
        return pca;
    }

    public void setPca(List<AreaInfo> pca) {
        this.pca = pca;
    }

}
