/*
 * Empty implementation, so each selection hook keeps its interface default.
 */
package kd.imc.rim.common.ek.service.impl;

import kd.imc.rim.common.ek.service.InvoiceSelectService;

public class InvoiceSelectServiceImpl implements InvoiceSelectService {
}
