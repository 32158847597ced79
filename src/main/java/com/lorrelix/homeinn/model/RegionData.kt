/*
 * Holds province, city and district arrays, all empty by default; districts may be null.
 */
package com.lorrelix.homeinn.model

class RegionData {
    var provinces: Array<CnProvince> = arrayOf()
    var cities: Array<CnCity> = arrayOf()
    var districts: Array<CnDistrict>? = arrayOf()
}
