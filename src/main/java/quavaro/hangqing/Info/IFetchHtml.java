/*
 * Receives fetched results: parsed HTML pages through doExam(Document) and raw JSON feed bodies
 * through doExamSnowball.
 */
package quavaro.hangqing.Info;

import org.jsoup.nodes.Document;

/**
 * 拿到Html的回调interface
 */
public interface IFetchHtml {
    void doExam(Document doc);
    void doExam(String html);

    void doExamSnowball(String html);
}
