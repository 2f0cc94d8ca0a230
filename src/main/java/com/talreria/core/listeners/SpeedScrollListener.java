package com.talreria.core.listeners;

/**
 * Type of the protected CategoriesContentListAdapter.listener field. Nothing assigns or reads
 * that field, so this class has no members.
 */
public class SpeedScrollListener {
}
