/*
 * Smooths round-trip samples with an exponential moving average in which alpha weights each new
 * sample.
 */
package com.mellenor.adplay.components.socket.network;

public class NetworkDelayCalculator {

    // 当前平滑后的RTT
    private double smoothedRTT;

    // 平滑因子alpha
    private final double alpha;

    // 构造函数，设置平滑因子alpha（0 < alpha <= 1）
    public NetworkDelayCalculator(double alpha) {
        this.smoothedRTT = 0;
        this.alpha = alpha;
    }

    // 更新RTT
    public long updateRTT(long rttMeasured) {
        // 第一次获取RTT时直接赋值
        if (smoothedRTT == 0) {
            // Zero also means no sample yet, so after a measured 0 the next sample is again taken
            // as-is.
            smoothedRTT = rttMeasured;
        } else {
            // 按指数加权移动平均更新RTT
            smoothedRTT = (1 - alpha) * smoothedRTT + alpha * rttMeasured;
        }
        // With alpha 0.1, samples 100 then 120 give 0.9 × 100 + 0.1 × 120 = 102; the cast drops
        // any fraction.
        return (long) smoothedRTT;
    }

    // 获取当前的平滑RTT
    public long getSmoothedRTT() {
        return (long) smoothedRTT;
    }

    // 计算传入的RTT数组的平滑往返时间
    public Long getSmoothedValue(long[] rttValues) {
        // Uses a fresh calculator with alpha 0.1 and ignores this instance's state; an empty array
        // returns null.
        NetworkDelayCalculator calculator = new NetworkDelayCalculator(0.1);
        Long smoothedRTT = null;
        for (long rttMeasured : rttValues) {
            smoothedRTT = calculator.updateRTT(rttMeasured);
        }
        return smoothedRTT;
    }

    public static void main(String[] args) {
        NetworkDelayCalculator calculator = new NetworkDelayCalculator(0.1);

        // 模拟的一些RTT测量值（单位：毫秒）
        long[] rttValues = {100, 120, 110, 130, 90, 95, 85, 105};

        for (int i = 0; i < rttValues.length; i++) {
            long measuredRTT = rttValues[i];
            long newSmoothedRTT = calculator.updateRTT(measuredRTT);
            System.out.println("当前RTT: " + measuredRTT + " ms, 平滑RTT: " + newSmoothedRTT + " ms");
        }
    }
}
