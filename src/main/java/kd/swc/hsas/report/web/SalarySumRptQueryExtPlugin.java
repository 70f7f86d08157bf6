/*
 * Implements the summary report query extension interface and adds no members.
 */
package kd.swc.hsas.report.web;

import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalarySumRptQueryExtPlugin;

public class SalarySumRptQueryExtPlugin implements ISalarySumRptQueryExtPlugin {

}
