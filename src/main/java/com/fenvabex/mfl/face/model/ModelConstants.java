/*
 * Has no members and supplies no constants.
 */
package com.fenvabex.mfl.face.model;

public final class ModelConstants {
}
