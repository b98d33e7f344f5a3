/*
 * Abstract base type for form property-change handlers; declares no members.
 */
package kd.fi.fa.formplugin.viewhandle;

public abstract class AbstractPropChangeHandle {
}
