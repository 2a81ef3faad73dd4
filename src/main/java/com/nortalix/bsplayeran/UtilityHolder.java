package com.nortalix.bsplayeran;

/**
 * Empty final class with no members.
 */
public final class UtilityHolder {
}
