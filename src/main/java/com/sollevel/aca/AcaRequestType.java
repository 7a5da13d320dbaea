package com.sollevel.aca;

/**
 * The kinds of ACA request AcaMigrationManager sends. The ordinal is used as the HTTP request id
 * and compared against the id handed back with the response, so the order must not change.
 */
public enum AcaRequestType
{
    Undefined,
    AcaCredRequest,
    RsUserRetry,
    SendEmail,
    AcaCredReissueRequest
}
