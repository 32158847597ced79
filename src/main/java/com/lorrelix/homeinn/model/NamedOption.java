/*
 * Serializable option record whose fields start as empty strings and zero rather than null.
 */
package com.lorrelix.homeinn.model;

/**
 * 带名称、描述、数值和代码的选项
 */
public final class NamedOption implements java.io.Serializable{
    public String name = "";

    public String desc="";

    public int value = 0;

    public String code = "";
}
