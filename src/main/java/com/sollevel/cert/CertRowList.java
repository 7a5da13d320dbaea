package com.sollevel.cert;

import java.util.ArrayList;

/**
 * The certificate rows read from a certificate database, in query order.
 */
public class CertRowList extends ArrayList<CertDb>
{
    private static final long serialVersionUID = 1L;
}
