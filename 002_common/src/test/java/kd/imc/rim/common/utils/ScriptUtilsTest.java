package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * 校验规则（多条件）拼出的布尔表达式
 */
class ScriptUtilsTest {

    @Test
    void evaluatesWithJavaScriptPrecedence() {
        assertEquals(Boolean.TRUE, ScriptUtils.eval("true||false&&false"));
        assertEquals(Boolean.FALSE, ScriptUtils.eval("(true||false)&&false"));
        assertEquals(Boolean.TRUE, ScriptUtils.eval("false||(true&&true)"));
        assertEquals(Boolean.FALSE, ScriptUtils.eval(" true && !(false || true) "));
        assertEquals(Boolean.TRUE, ScriptUtils.eval("true"));
    }

    @Test
    void rejectsMalformedExpression() {
        assertThrows(IllegalArgumentException.class, () -> ScriptUtils.eval("true&&"));
        assertThrows(IllegalArgumentException.class, () -> ScriptUtils.eval("(true||false"));
        assertThrows(IllegalArgumentException.class, () -> ScriptUtils.eval("true false"));
    }
}
