// Stand-in for the application's generative AI service (translation of report texts), written from its callers.
package kd.fi.bcm.business.gpt;

import java.util.Map;

import standin.DataStore;

/*
 * The AI service is not here. Its stand-in translates from a glossary in the data store: rows of the entity
 * "gai_translation" {"source": "<text>", "localeid": "<target language>", "target": "<translation>"}
 * (optionally "model": <model id>, then the row applies to that model only). A text without a glossary row
 * comes back unchanged, one output per input.
 */
public class GaiServiceHelper {

    private GaiServiceHelper() {
    }

    public static String[] getTranslateLanguageResult(long modelId, String targetLang, String[] inputs) {
        String[] outs = new String[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            outs[i] = inputs[i];
            for (Map<String, Object> row : DataStore.get().rows("gai_translation")) {
                Object model = row.get("model");
                if (inputs[i].equals(row.get("source")) && targetLang.equals(String.valueOf(row.get("localeid")))
                        && (model == null || DataStore.Values.equal(model, modelId))) {
                    outs[i] = String.valueOf(row.get("target"));
                    break;
                }
            }
        }
        return outs;
    }

    /*
     * A chat with the AI service under a system prompt. The stand-in answers from rows of the entity "gai_chat"
     * {"input": "<question>", "answer": "<reply>"} (optionally "prompt": then the row answers under that prompt
     * only); a question without a row gets back the prompt and the question it was asked.
     */
    public static String chat(String prompt, String input) {
        for (Map<String, Object> row : DataStore.get().rows("gai_chat")) {
            Object rowPrompt = row.get("prompt");
            if (input.equals(row.get("input")) && (rowPrompt == null || rowPrompt.equals(prompt))) {
                return String.valueOf(row.get("answer"));
            }
        }
        return "[" + prompt + "] " + input;
    }
}
