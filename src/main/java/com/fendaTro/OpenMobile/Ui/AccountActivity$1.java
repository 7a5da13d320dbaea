/*
 * Dialog click listener with an empty onClick, so pressing its button triggers no action of its
 * own.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.DialogInterface;

class AccountActivity$1
    implements android.content.DialogInterface.OnClickListener
{

    public void onClick(DialogInterface d, int id)
    {
    }

    AccountActivity$1()
    {
    }
}
