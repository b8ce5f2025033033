package com.brivetia.skanappplus.network;

public class ItemInfo {
    private String name = "";
    private boolean flag = false;
    private int firstNumber;
    private int secondNumber;

    /**
     * A null name becomes empty, and double quotes are stripped from any other name.
     */
    public ItemInfo(String hostName, int portNumber, int groupCapacity, boolean availability) {
        this.name = (hostName == null) ? "" : hostName.replace("\"", "");
        this.firstNumber = portNumber;
        this.secondNumber = groupCapacity;
        this.flag = availability;
    }

    public String getName() {
        return name;
    }

    public int getFirstNumber() {
        return firstNumber;
    }

    public int getSecondNumber() {
        return secondNumber;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean value) {
        this.flag = value;
    }

    /**
     * True only for an empty name with both numbers at -1, e.g. (null, -1, -1, false).
     */
    public boolean isEmpty() {
        return ((name.isEmpty()) && (firstNumber == -1) && (secondNumber == -1));
    }
}
