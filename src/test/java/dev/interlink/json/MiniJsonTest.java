package dev.interlink.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MiniJsonTest {

  @Test
  void writtenJsonParsesBackInTheSameOrder() {
    var value = new LinkedHashMap<String, Object>();
    value.put("z", "quote \" backslash \\ newline \n tab \t bell \u0007 é");
    value.put("a", Arrays.asList(1L, -2.5, true, false, null, new LinkedHashMap<>(), List.of()));
    value.put("m", Map.of("k", List.of("v")));
    String text = MiniJson.write(value);
    assertEquals(value, MiniJson.parse(text));
    assertEquals(List.of("z", "a", "m"), new ArrayList<>(((Map<?, ?>) MiniJson.parse(text)).keySet()));
    assertEquals("{\n  \"k\": [\n    1\n  ]\n}\n", MiniJson.write(Map.of("k", List.of(1))));
  }

  @Test
  void parseSkipsLineCommentsAndDecodesEscapesAndNumbers() {
    assertEquals(Map.of("k", List.of("A/é\n", 10L, -1500.0, 0.25)),
        MiniJson.parse("// head\n{ \"k\" : [ \"\\u0041\\/\\u00e9\\n\", 10, -15e2, 0.25 ] // tail\n}\n"));
  }

  @Test
  void malformedInputSaysWhere() {
    Map<String, String> cases = Map.of(
        "{\n  \"a\": tru }", "unexpected character 't' at line 2, column 8",
        "{ \"a\": 1, }", "expected a string key at line 1, column 11",
        "{ \"a\" 1 }", "expected ':' at line 1, column 7",
        "[1 2]", "expected ']' at line 1, column 4",
        "\"abc", "unterminated string at line 1, column 5",
        "\"\\x\"", "bad escape at line 1, column 4",
        "01", "unexpected text after the value at line 1, column 2",
        " // only a comment", "unexpected end of input at line 1, column 19");
    cases.forEach((text, message) ->
        assertEquals(message, assertThrows(MiniJson.JsonException.class, () -> MiniJson.parse(text)).getMessage()));
  }
}
