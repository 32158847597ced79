package com.lorrelix.homeinn.adapter

/**
 * 空方法
 */
private val UnitNoArgLambda = {}
