/*
 * Holds one packet's XOR key, expected and received byte counts, and decoded bytes.
 */
package com.selvovo.hwmonitorpro;

public class Transaction
{

    public int currentBytes = 0;
    public int totalBytes = 0;
    public byte key = 0;
    public byte[] data = null;

    public Transaction()
    {
    }
}
