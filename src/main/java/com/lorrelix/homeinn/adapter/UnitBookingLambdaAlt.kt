package com.lorrelix.homeinn.adapter

import com.lorrelix.homeinn.model.RoomInfo

/**
 * 空方法
 */
private val UnitBookingLambdaAlt: (RoomInfo) -> Unit = {}
