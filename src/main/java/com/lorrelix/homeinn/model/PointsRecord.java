/*
 * Record of one points entry: four text fields and three integers that start at zero.
 */
package com.lorrelix.homeinn.model;

/**
 * 积分记录
 */
public final class PointsRecord {

    public String name;
    public String opr;
    public String points;
    public String date;
    public int score = 0;
    public int value = 0;
    public int type = 0;
}
