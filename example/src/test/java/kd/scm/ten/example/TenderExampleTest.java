/*
 * Runs the example with System.out redirected to a UTF-8 buffer and checks four lines of its
 * output: the list row, the opened online bid form, a successful submit, and the supplier row on
 * the bid-open bill.
 */
package kd.scm.ten.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TenderExampleTest {

    @Test
    void exampleTendersAndSubmits() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            TenderExample.main(new String[0]);
        } finally {
            // The stream is restored in finally, so an exception from main does not leave later
            // output going into the buffer.
            System.setOut(out);
        }
        String text = new String(printed.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(text.contains("列表行：示例项目 PRETENDERED"), text);
        assertTrue(text.contains("投标 打开：ten_online_bid ADDNEW"), text);
        assertTrue(text.contains("提交：成功"), text);
        assertTrue(text.contains("开标供应商行：标段一 已投标=true 报价=100.00 技术标=1 商务标=1 IP=127.0.0.1"), text);
    }
}
