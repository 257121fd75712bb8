/*
 * One row operation recorded by KeySchedule.generate: kind 0 swaps rows and kind 1 XORs one row
 * into another. createOperations preallocates width*(width-1) of them, the most generate can
 * record.
 */
package com.alrilio.japi.aria.block;

class Operation {
    public byte kind;
    public byte row;
    public byte column;


    public void set(byte kind, byte row, byte column) {
        this.kind = kind;
        this.row = row;
        this.column = column;
    }

    public static Operation[] createOperations(int dimensions) {
        int totalOperations = dimensions*(dimensions - 1);

        Operation[] operations = new Operation[totalOperations];
        for(int i = 0; i < totalOperations; i++){
            operations[i] = new Operation();
        }

        return operations;
    }
}
