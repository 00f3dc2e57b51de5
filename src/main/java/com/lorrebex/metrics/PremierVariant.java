package com.lorrebex.metrics;

/**
 * The two arms of the subscription offer test: the plan list without or with Premier.
 */
public enum PremierVariant {
	PREMIER_NOT_INCLUDED,
	PREMIER_INCLUDED
}
