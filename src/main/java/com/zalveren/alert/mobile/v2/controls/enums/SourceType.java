/*
 * The two kinds of data source: a tag or SQL.
 */
package com.zalveren.alert.mobile.v2.controls.enums;

public enum SourceType {
    Tag,
    Sql
}
