/*
 * The three states a Resource can report.
 */
package com.ralleren.ivo.utils

enum class Status{

    SUCCESS,
    ERROR,
    LOADING

}
