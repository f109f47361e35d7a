package com.aliyun.player.bean;

// Stand-in for the Ali player SDK (not served): the error handed to OnErrorListener.
public class ErrorInfo {
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
