/*
 * Empty implementation, so each save hook keeps its interface default.
 */
package kd.imc.rim.common.ek.service.impl;

import kd.imc.rim.common.ek.service.InvoiceSaveEkService;

public class InvoiceSaveEkServiceImpl implements InvoiceSaveEkService {
}
