/*
 * Empty abstract base class with no members; subclasses supply everything.
 */
package com.dorsaza.core.cplatform.ioc;

public abstract class BaseRepository
{
}
