/*
 * Holds javascript: URLs, each a script that finds page containers by CSS class and adds a small
 * round image link titled Download whose click passes a value to the page object bwxchaInterface.
 * Each script gives its added div a class and, when it runs again, replaces the earlier div rather
 * than adding a second, so the same script can be rerun as the page changes. Three scripts send a
 * link through sendValueFromHtml. The stories script instead sends the page location and a JSON
 * description of the shown media to stories.
 */
package com.ixlavio.instaSave.util;

/**
 * All members are constants built when the class loads. They carry no per-page state, so the
 * caller chooses which script to load for the current page.
 */
public class JsScripts {
    /**
     * The value is pasted into each script inside double quotes when the class loads, so
     * reassigning it later leaves the constants unchanged, and it must not contain a double quote
     * or backslash.
     */
    private static String avatarUrl = "https://instagram.fisu1-2.fna.fbcdn.net/vp/a21a5f2e037644dfc9ca987e3394c814/5BDB499E/t51.2885-15/e35/27575817_165672847410828_2778892369347477504_n.jpg";

    /**
     * Only the first matching container gets the button. The JSON is built once, when the script
     * runs, while the page location is read at click time. For an image it holds display_url; for
     * a video it holds video_url from the first source child with is_video true. Both carry
     * profile_pic_url and username, and display_url is null when no story image is found. The
     * profile image and the username link are read without null checks, so both must exist before
     * the button can be added.
     */
    public static final String STORIES_SCRIPT = "javascript:var div = window.document.querySelectorAll('div.qbCDp');\n"
            + "function stories(profile_url,photo_video_url) {\n"
            + "bwxchaInterface.stories(profile_url,photo_video_url);    }\n"
            + "   if(div && div[0]){\n"
            + "   var down_place = div[0];\n"
            + "   div = document.createElement(\"div\");\n"
            + "   var a = document.createElement(\"a\");\n"
            + "   var img = document.createElement(\"img\");\n"
            + "   img.setAttribute('src',\"" + avatarUrl + "\");\n"
            + "   img.setAttribute('width',\"42\");\n"
            + "   img.setAttribute('height',\"42\");\n"
            + "   img.setAttribute('alt',\"Avatar\");\n"
            + "   img.setAttribute('style',\"border-radius: 50%\");\n"
            + "   a.appendChild(img);\n"
            + "   a.title = \"Download\";\n"
            + "   var img_link;\n"
            + "   var vid_link;\n"
            + "   var json_obj = new Object();\n"
            + "   var img_src = window.document.querySelector(\"img.y-yJ5\");\n"
            + "   var vid_src = window.document.querySelector(\"video.y-yJ5\");\n"
            //- Possible images in the story
            + "   if(img_src){\n"
            + "   img_link = img_src.src;\n"
            + "   json_obj.display_url = img_link;\n"
            + "   //console.log(img_link);\n"
            + "   }else{json_obj.display_url = null;}\n"
            //- Possible a video in the story
            + "   if(vid_src){ \n"
            + "   vid_link = vid_src.getElementsByTagName(\"source\")[0].src;\n"
            + "   json_obj.video_url = vid_link;\n"
            + "   json_obj.is_video = true;\n"
            + "   }else{json_obj.is_video = false;}\n"
            //Get the profile photo url
            + "   var profile_pic_url = window.document.querySelector(\"img._6q-tv\").src;\n"
            + "   json_obj.profile_pic_url = profile_pic_url;\n"
            + "   var username = window.document.querySelector(\"a.FPmhX\").title;\n"
            + "   json_obj.username = username;\n"
            + "   var jsonString = JSON.stringify(json_obj);\n"
            + "    a.setAttribute('href',\"javascript:;\");\n"
            + "    a.setAttribute('role',\"button\");\n"
            + "    a.addEventListener('click', function(){stories(document.location.href,jsonString);});\n"
            + "    div.setAttribute('align',\"right\");\n"
            + "    div.setAttribute('position',\"absolute\");\n"
            + "    div.setAttribute('style',\"margin-top:84px; margin-right:5px\");\n"
            + "    div.appendChild(a);\n"
            + "    div.setAttribute('class',\"down_stories\");\n"
            + "    var down_stories = down_place.querySelector('div.down_stories');"
            + "    if(down_stories){\n"
            + "    down_place.replaceChild(div, down_stories);\n"
            + "    }else{\n"
            + "    down_place.appendChild(div);\n"
            + "    }\n"
            + "   }";

    /**
     * Only the first matching container gets a 32 by 32 button. sendValueFromHtml returns a
     * closure, so the click sends the page address taken when the script ran, not the address at
     * click time.
     */
    public static final String PROFILE_SCRIPT = "javascript:var div = window.document.querySelectorAll('div.XjzKX');\n"
            + "function sendValueFromHtml(value) {\n"
            + "return function(){bwxchaInterface.sendValueFromHtml(value);};    }\n"
            + "   if(div && div[0]){\n"
            + "   var down_place = div[0];\n"
            + "   div = document.createElement(\"div\");\n"
            + "   var a = document.createElement(\"a\");\n"
            + "   var img = document.createElement(\"img\");\n"
            + "   img.setAttribute('src',\"" + avatarUrl + "\");\n"
            + "   div.setAttribute('align',\"right\");\n"
            + "   div.setAttribute('position',\"absolute\");\n"
            + "   div.setAttribute('style',\"margin-top:-32px\");\n"
            + "   img.setAttribute('width',\"32\");\n"
            + "   img.setAttribute('height',\"32\");\n"
            + "   img.setAttribute('alt',\"Avatar\");\n"
            + "   img.setAttribute('style',\"border-radius: 50%\");\n"
            + "   a.appendChild(img);\n"
            + "   a.title = \"Download\";\n"
            + "   a.addEventListener('click', sendValueFromHtml(document.location.href));\n"
            + "   a.setAttribute('href',\"javascript:;\");\n"
            + "   a.setAttribute('role',\"button\");\n"
            + "   \n"
            + "   div.appendChild(a);\n"
            + "   div.setAttribute('class',\"down_profile\");\n"
            + "   var down = down_place.querySelector('div.down_profile');  // var down = window.document.getElementsByClassName('down_profile');\n"
            + "   if(down)down_place.replaceChild(div,down);\n"
            + "   else\n"
            + "   down_place.appendChild(div);\n"
            + "   }";
    /**
     * Each container x[i] is paired by index with shares_link[i] from a separate query, so there
     * must be at least as many share links as containers; reading href on a missing one stops the
     * loop there. sendValueFromHtml binds each iteration's link in its own closure. Without it,
     * the function-scoped var would make every handler send the last link.
     */
    public static final String FEED_SCRIPT = "javascript:var x = window.document.querySelectorAll('div._97aPb ');\n"
            + "var shares_link = window.document.querySelectorAll('a.c-Yi7');\n"
            +"//var dwons = document.querySelectorAll('div.down');\n"
            +"var i;\n"
            + "function sendValueFromHtml(value) {\n"
            + "return function(){bwxchaInterface.sendValueFromHtml(value);};}\n"
            +"for (i = 0; i < x.length; i++) {\n"
            +"    var div = document.createElement(\"div\");\n"
            + "    var a = document.createElement(\"a\");\n"
            + "    var img = document.createElement(\"img\");\n"
            + "    img.setAttribute('src',\"" + avatarUrl + "\");\n"
            + "    img.setAttribute('style',\"margin-top: 6px;margin-left: 10px\");\n"
            + "    img.setAttribute('width',\"42\");\n"
            + "    img.setAttribute('height',\"42\");\n"
            + "    img.setAttribute('alt',\"Avatar\");\n"
            + "    img.style.borderRadius = \"50%\";\n"
            + "    a.appendChild(img);\n"
            + "    a.title = \"Download\";\n"
            + "    var share_link = shares_link[i].href;\n"
            + "    a.setAttribute('href',\"javascript:;\");\n"
            + "    a.setAttribute('role',\"button\");\n"
            + "    a.addEventListener('click', sendValueFromHtml(share_link));\n"
            + "    div.appendChild(a);\n"
            + "    div.setAttribute('class',\"down\");\n"
            + "    div.setAttribute('align',\"right\");\n"
            + "    div.setAttribute('position',\"absolute\");\n"
            + "    div.setAttribute('style',\"margin-top:-52px; margin-right:10px\");\n"
            + "    var down = x[i].querySelector('div.down');"
            + "    if(down){\n"
            + "    x[i].replaceChild(div, down);\n"
            + "    }else{\n"
            + "    x[i].appendChild(div);\n"
            + "    //x[i].insertBefore(div,x[i].firstChild);\n"
            + "    }\n"
            + "    }";

    /**
     * shares_link[i] holds the link of x[i]'s first child when that child is an anchor, so the
     * indices line up with x.
     */
    public static final String SHARES_SCRIPT = "javascript:var x = window.document.querySelectorAll('div.v1Nh3');var shares_link = [];\n"
            + "for (var i = 0; i < x.length; i++){\n"
            + "var child = x[i].firstChild;\n"
            + "if (child && child.tagName && child.tagName.toLowerCase() == \"a\") {\n"
            + "shares_link[i] = child.href;\n"
            + "}\n"
            + "}\n"
            + "//var dwons = document.getElementsByClassName('down_img');\n"
            + "var i;\n"
            + "function sendValueFromHtml(value) {\n"
            + "return function(){bwxchaInterface.sendValueFromHtml(value);};    }\n"
            + "for (i = 0; i < x.length; i++) {\n"
            +"    var div = document.createElement(\"div\");\n"
            + "    var a = document.createElement(\"a\");\n"
            + "    var img = document.createElement(\"img\");\n"
            + "    img.setAttribute('src',\"" + avatarUrl + "\");\n"
            + "    img.setAttribute('style',\"margin-top: 6px;margin-left: 10px\");\n"
            + "    img.setAttribute('width',\"32\");\n"
            + "    img.setAttribute('height',\"32\");\n"
            + "    img.setAttribute('alt',\"Avatar\");\n"
            + "    img.style.borderRadius = \"50%\";\n"
            + "    a.appendChild(img);\n"
            + "    a.title = \"Download\";\n"
            + "    var share_link = shares_link[i];\n"
            + "    a.setAttribute('href',\"javascript:;\");\n"
            + "    a.setAttribute('role',\"button\");\n"
            + "    a.addEventListener('click', sendValueFromHtml(share_link));\n"
            + "    div.appendChild(a);\n"
            + "    div.setAttribute('class',\"down_img\");\n"
            + "    div.setAttribute('align',\"right\");\n"
            + "    div.setAttribute('position',\"absolute\");\n"
            + "    div.setAttribute('style',\"margin-top:-37px; margin-right:5px\");\n"
            + "    var down = x[i].querySelector('div.down_img');"
            + "    if(down){\n"
            + "    x[i].replaceChild(div, down);\n"
            + "    }else{\n"
            + "    x[i].appendChild(div);\n"
            + "    }\n"
            + "    }";
}
