/*
 * Wraps the category list the server returns, mapped by fastjson through the annotated getter and
 * setter pair.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;

/**
 * The JSON key is spelled "categorys". It stays null when absent.
 */
public class CategoryResponse {

    @JSONField(name = "categorys")
    public Category[] getCategorys() {
        return categorys;
    }

    @JSONField(name = "categorys")
    public CategoryResponse setCategorys(final Category[] categorys) {
        this.categorys = categorys;
        return this;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null when the array is absent, so this never throws on a missing
        // list.
        return "CategoryResponse [categorys=" + Arrays.toString(categorys) + "]";
    }

    private Category[] categorys;
}
