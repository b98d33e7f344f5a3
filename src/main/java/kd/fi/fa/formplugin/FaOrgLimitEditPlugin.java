/*
 * Edit form plugin that adds nothing to FaBillBaseFormPlugin's inherited behaviour.
 */
package kd.fi.fa.formplugin;

public class FaOrgLimitEditPlugin extends FaBillBaseFormPlugin {
}
