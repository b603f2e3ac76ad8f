/*
 * Lists the strategy choices a ServiceCommand or a Command annotation can carry. Failover is the
 * default in both.
 */
package com.dorsaza.core.cplatform.support;

public enum StrategyType {
    Failover,
    Injection,
    FallBack
}
