/*
 * Stand-in backend: the cloud book search of books.example (YueDuEngine.cloudSearch:
 * /api/book/search?q=&page=&limit= → {ok, books:[{title,author,bookUrl,cover,intro,sourceName}]})
 * over a small catalogue of classic novels, and the book pages the results link to (a table of
 * contents with the chapter titles, one page per chapter).
 */
package backend;

import java.util.ArrayList;
import java.util.List;

final class BooksStub {
    private static final String HOST = "books.example";
    private static final String[][] BOOKS = {
        // id, title, author, intro, chapter titles separated by |
        { "xiyouji", "西游记", "吴承恩", "唐僧师徒四人西天取经的故事。",
          "灵根育孕源流出 心性修持大道生|悟彻菩提真妙理 断魔归本合元神|四海千山皆拱伏 九幽十类尽除名" },
        { "shuihu", "水浒传", "施耐庵", "北宋末年一百零八位好汉聚义梁山泊的故事。",
          "张天师祈禳瘟疫 洪太尉误走妖魔|王教头私走延安府 九纹龙大闹史家村|史大郎夜走华阴县 鲁提辖拳打镇关西" },
        { "sanguo", "三国演义", "罗贯中", "东汉末年到西晋初年魏蜀吴三国纷争的故事。",
          "宴桃园豪杰三结义 斩黄巾英雄首立功|张翼德怒鞭督邮 何国舅谋诛宦竖|议温明董卓叱丁原 馈金珠李肃说吕布" },
        { "hongloumeng", "红楼梦", "曹雪芹", "贾史王薛四大家族的兴衰故事。",
          "甄士隐梦幻识通灵 贾雨村风尘怀闺秀|贾雨村夤缘复旧职 林黛玉抛父进京都|薄命女偏逢薄命郎 葫芦僧乱判葫芦案" },
    };

    private BooksStub() {}

    static void register(StubBackend b) {
        b.route(HOST, "GET", "/api/book/search", r -> {
            String q = r.query("q").trim();
            if (q.isEmpty()) return Json.map("ok", false, "error", "请输入书名或作者");
            int page = Math.max(1, num(r.query("page"), 1)), limit = Math.max(1, Math.min(50, num(r.query("limit"), 10)));
            List<Object> hits = new ArrayList<>();
            for (String[] bk : BOOKS) {
                if (!bk[1].contains(q) && !bk[2].contains(q) && !q.contains(bk[1])) continue;
                hits.add(Json.map("title", bk[1], "author", bk[2], "intro", bk[3], "sourceName", "云端书库",
                        "bookUrl", "https://" + HOST + "/book/" + bk[0] + "?sharecode=" + r.query("sharecode"), "cover", ""));
            }
            List<Object> pageItems = hits.subList(Math.min(hits.size(), (page - 1) * limit), Math.min(hits.size(), page * limit));
            return Json.map("ok", true, "q", q, "page", page, "total", hits.size(), "books", new ArrayList<>(pageItems));
        });
        b.route(HOST, "GET", "/book/*", r -> {
            String[] p = r.path.substring("/book/".length()).split("/");
            String[] bk = null;
            for (String[] x : BOOKS) if (x[0].equals(p[0])) bk = x;
            if (bk == null) throw new ApiError(404, "书籍不存在");
            String[] chapters = bk[4].split("\\|");
            String sc = Pages.esc(r.query("sharecode"));
            StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>");
            if (p.length == 1) {
                sb.append(bk[1]).append("</title></head><body><h1>").append(bk[1]).append("</h1><p class=\"author\">").append(bk[2])
                        .append("</p><ul class=\"toc\">");
                for (int i = 0; i < chapters.length; i++) {
                    sb.append("<li><a href=\"/book/").append(bk[0]).append('/').append(i + 1).append("?sharecode=").append(sc).append("\">第")
                            .append(i + 1).append("回 ").append(chapters[i]).append("</a></li>");
                }
                return Res.html(200, sb.append("</ul></body></html>").toString());
            }
            int n = num(p[1], 0);
            if (n < 1 || n > chapters.length) throw new ApiError(404, "章节不存在");
            sb.append("第").append(n).append("回 ").append(chapters[n - 1]).append("</title></head><body><h1>第").append(n).append("回 ")
                    .append(chapters[n - 1]).append("</h1><div id=\"content\"><p>《").append(bk[1]).append("》第").append(n).append("回：")
                    .append(chapters[n - 1]).append("。</p><p>（云端书库只收录目录与回目。）</p></div></body></html>");
            return Res.html(200, sb.toString());
        });
    }

    private static int num(String s, int d) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return d; }
    }
}
