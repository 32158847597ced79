/*
 * Plain serializable record of one hotel's details: identity, address and coordinates, average
 * ratings, comment count, price, photos, contact text and a list of message entries. Every field
 * is public and unchecked.
 */
package com.lorrelix.homeinn.model;

/**
 * 酒店详情信息
 */
public final class HotelInfo implements java.io.Serializable {

    public String code;

    public String name;

    public String brand;

    public String address;

    public double lng;

    public double lat;

    public String region_name;

    public float sum_avg;

    public int comments_num;

    public float service_grade_avg;

    public float clean_grade_avg;

    public float sleep_grade_avg;

    public float shower_grade_avg;

    public int price;

    public String comment_url;

    public HotelMessage[] hotel_msg;

    public String avatar;

    public String[] photos;

    public String tel;

    public String service;

    public boolean new_hotel;

    public String desp;

    /**
     * Inner, not static, so each HotelMessage is tied to an enclosing HotelInfo instance;
     * serializing it also writes that instance.
     */
    public final class HotelMessage implements java.io.Serializable {
        public String name;
        public String content;
    }

}
