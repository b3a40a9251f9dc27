/*
 * Keeps a fixed table that maps emoticon strings to GIF file names and optional alt text, and
 * turns one entry into an image URL or an HTML img element. Each entry stores two forms of its
 * string: the text as given and a form wrapped in encoded double quotes. Both forms are fixed at
 * construction. getImageTag calls getUrl, which joins a base path supplied by the caller, a fixed
 * image directory and the entry's file name. The public EMOTICONS array is built once when the
 * class is initialised, and it is the only place in this file that creates instances.
 */
package jp.co.cyrera.backlog.service.wiki;

/**
 * The class has no static lookup method of its own. Callers reach entries by walking EMOTICONS and
 * reading the getters. Instances can only be built from inside this package, because both
 * constructors have package access. The class is not final, and getUrl reads the file name through
 * getFileName rather than the field, so a subclass that overrides getFileName also changes the
 * URLs and image tags it produces.
 */
public class EmoticonConverter
{
    /**
     * This is the emoticon text exactly as given, which may already contain HTML entities. It is
     * never re-derived from the encoded form.
     */
    private final String plainEmoticonString;
    /**
     * This is computed once from plainEmoticonString. The two values cannot drift apart, because
     * both are final and set together in each constructor.
     */
    private final String htmlEncodedEmoticonString;
    /**
     * This is a bare file name with no directory. getUrl supplies the fixed "/images/emoticon/"
     * segment in front of it.
     */
    private final String fileName;
    /**
     * This is the only field that is not final, but nothing shown assigns it after construction.
     * It stays null when the two-argument constructor is used, because that constructor never
     * touches it.
     */
    private String altText;

    /**
     * The two-argument form builds an entry without alt text, so getAltText returns null for it.
     * Every entry in EMOTICONS goes through the three-argument constructor instead.
     */
    EmoticonConverter(String emoticonString, String fileName)
    {
        // This is stored without trimming or escaping, so leading or trailing spaces become part
        // of the string that must be matched.
        this.plainEmoticonString = emoticonString;
        // The matchable form wraps the emoticon in the HTML entity for a double quote on each
        // side, so ":-)" becomes "&quot;:-)&quot;". Only the quotes are encoded and the emoticon
        // text goes in unchanged. That is why the table carries separate, already escaped entries
        // such as ":&#39;(" and "(&gt;_&lt;)" next to their raw forms ":'(" and "(>_<)". A null
        // emoticonString still gives a non-null value here, "&quot;null&quot;", through Java
        // string concatenation, while the plain field stays null.
        this.htmlEncodedEmoticonString = "&quot;" + emoticonString + "&quot;";
        // The file name is not checked here. An empty or null value only shows up later as an
        // incomplete URL from getUrl.
        this.fileName = fileName;
    }

    /**
     * This constructor repeats the two-argument one and also stores altText. It does not call
     * this(emoticonString, fileName), so any change to how the encoded form is built must be made
     * in both constructors.
     */
    EmoticonConverter(String emoticonString, String fileName, String altText)
    {
        this.plainEmoticonString = emoticonString;
        // This uses the same quote wrapping as the other constructor. For example, "(?)" gives
        // "&quot;(?)&quot;". Because of the wrapping, one entry's encoded form does not occur
        // inside another's in the pairs checked here. For example, "&quot;(__)&quot;" is not found
        // within "&quot;m(__)m&quot;", since the entity there is followed by "m", not "(". The
        // same holds for "(note)" against "(notes)".
        this.htmlEncodedEmoticonString = "&quot;" + emoticonString + "&quot;";
        this.fileName = fileName;
        // This is stored as given. A null passed here leaves getAltText returning null, the same
        // as the two-argument constructor. In EMOTICONS it is either a short label or the empty
        // string.
        this.altText = altText;
    }

    /**
     * Returns the quoted, entity-wrapped form, not the bare emoticon, despite the name. For
     * example, the ":-)" entry returns "&quot;:-)&quot;". Use getPlainEmoticonString for the text
     * exactly as it appears in the table.
     */
    public String getEmoticonString()
    {
        // This returns the value built in the constructor, so repeated calls give the same String
        // instance and do no work.
        return htmlEncodedEmoticonString;
    }

    /**
     * The string exactly as passed to the constructor. For some entries this is already
     * HTML-escaped text, such as ":&#39;(" or "(&gt;_&lt;)", not what a user typed.
     */
    public String getPlainEmoticonString()
    {
        // This returns null only when the constructor received null. In that case the encoded form
        // is still the non-null text "&quot;null&quot;".
        return plainEmoticonString;
    }

    public String getFileName()
    {
        // For the table entries this is a name such as "regular_smile.gif". Several distinct
        // emoticons return the same name, so the file name does not identify an entry.
        return fileName;
    }

    /**
     * Callers must handle three cases: a label, an empty string from the later table entries, and
     * null from the two-argument constructor.
     */
    public String getAltText()
    {
        // This returns the stored reference without substituting a default.
        return altText;
    }

    public String getImageTag(String assetBasePath)
    {
        // The URL comes from getUrl, so the base-path rules there apply here too.
        String url = getUrl(assetBasePath);
        // The URL is placed inside double quotes without any escaping. With a base path of
        // "/static", the ":-)" entry produces src="/static/images/emoticon/regular_smile.gif".
        return "<img src=\"" + url + "\" width=\"16\" height=\"16\" class=\"emoticon\"/>";
    }

    /**
     * This joins three parts by plain concatenation. The base path should have no trailing slash:
     * "/static/" would produce "/static//images/emoticon/...". An empty base path gives a
     * root-relative "/images/emoticon/...". A null base path becomes the literal text
     * "null/images/emoticon/..." through Java string concatenation, not an exception.
     */
    public String getUrl(String assetBasePath)
    {
        // The file name is read through the getter, so the same rule as getImageTag applies to
        // subclasses.
        return assetBasePath + "/images/emoticon/" + getFileName();
    }

    /**
     * This is the shared table, created once during class initialisation. The field is public,
     * static and not final, and arrays are mutable, so any code can replace the array or swap its
     * elements, and every reader sees the change. Entries appear in the order written, which is
     * the order any scan of the array visits them. Some pairs cover the raw and pre-escaped text
     * of the same face, such as ":'(" with ":&#39;(" and "(>_<)" with "(&gt;_&lt;)". These pairs
     * point at the same GIF, so a match works whether or not the text was escaped first.
     */
    public static EmoticonConverter[] EMOTICONS = { new EmoticonConverter(":-)", "regular_smile.gif", "スマイル"),
                                                    new EmoticonConverter(":-D", "teeth_smile.gif", "口を開けたスマイル"),
                                                    new EmoticonConverter(":-O", "teeth2_smile.gif", "驚いたスマイル"),
                                                    new EmoticonConverter(":o", "omg_smile.gif", "驚いたスマイル"),
                                                    new EmoticonConverter(":-P", "tounge_smile.gif", "舌を出したスマイル"),
                                                    new EmoticonConverter(";-)", "wink_smile.gif", "ウインクをしたスマイル"),
                                                    new EmoticonConverter("^_^;", "ase.gif", "汗"),
                                                    new EmoticonConverter(":-(", "sad_smile.gif", "悲しいスマイル"),
                                                    new EmoticonConverter(":-S", "confused_smile.gif", "混乱したスマイル"),
                                                    new EmoticonConverter(":-|", "whatchutalkingabout_smile.gif", "がっかりしたスマイル"),
                                                    new EmoticonConverter(":'(", "cry_smile.gif", "泣いているスマイル"),
                                                    new EmoticonConverter(":&#39;(", "cry_smile.gif", "泣いているスマイル"),
                                                    new EmoticonConverter("*^_^*", "embaressed_smile.gif", "恥ずかしがるスマイル"),
                                                    new EmoticonConverter(":-$", "embaressed_smile.gif", "恥ずかしがるスマイル"),
                                                    new EmoticonConverter("(H)", "shades_smile.gif", "サングラスをしたスマイル"),
                                                    new EmoticonConverter(":-@", "angry_smile.gif", "怒ったスマイル"),
                                                    new EmoticonConverter("(A)", "angel_smile.gif", "天使"),
                                                    new EmoticonConverter("(6)", "devil_smile.gif", "悪魔"),
                                                    new EmoticonConverter("m(__)m", "bow.gif", "おじぎ"),
                                                    new EmoticonConverter("(__)", "nod.gif", "ぺこりん"),
                                                    new EmoticonConverter("(^o^)\\", "tehe.gif", "テヘッ"),
                                                    new EmoticonConverter("(?)", "question.gif", "はてな"),
                                                    new EmoticonConverter("(inspiration)", "inspiration.gif", "ひらめいた"),
                                                    new EmoticonConverter("(eraser)", "eraser.gif", "消しゴム"),
                                                    new EmoticonConverter("(sunflower)", "sunflower.gif", "ひまわり"),
                                                    new EmoticonConverter("(ladybug)", "ladybug.gif", "てんとう虫"),
                                                    new EmoticonConverter("(flatter)", "flatter.gif", "ごますり掌"),
                                                    new EmoticonConverter("(sesame)", "sesame.gif", "ごますり"),
                                                    new EmoticonConverter("(seabream)", "seabream.gif", "鯛"),
                                                    new EmoticonConverter("(wakame)", "wakame.gif", "ワカメ"),
                                                    new EmoticonConverter("(shell)", "shell.gif", "貝"),
                                                    new EmoticonConverter("(eggplant)", "eggplant.gif", "ナス"),
                                                    new EmoticonConverter("(tomato)", "tomato.gif", "トマト"),
                                                    new EmoticonConverter("(greenpepper)", "greenpepper.gif", "ピーマン"),
                                                    new EmoticonConverter("(Cacoo)", "cacoo.gif", "Cacoo"),
                                                    new EmoticonConverter("(^-^)", "smile.gif", ""),
                                                    new EmoticonConverter("(*^_^)", "happy01.gif", ""),
                                                    new EmoticonConverter("(^_-)-*", "wink.gif", ""),
                                                    new EmoticonConverter("(bleah)", "bleah.gif", ""),
                                                    new EmoticonConverter("(^_^)", "confident.gif", ""),
                                                    new EmoticonConverter("(delicious)", "delicious.gif", ""),
                                                    new EmoticonConverter("(*^o^*)", "happy02.gif", ""),
                                                    new EmoticonConverter("(*^-^*)", "lovely.gif", ""),
                                                    new EmoticonConverter("=^.^=", "catface.gif", ""),
                                                    new EmoticonConverter("(T_T)", "weep.gif", ""),
                                                    new EmoticonConverter("(/oT)", "crying.gif", ""),
                                                    new EmoticonConverter("(^_^;)", "coldsweats01.gif", ""),
                                                    new EmoticonConverter("(-_-;)", "coldsweats02.gif", ""),
                                                    new EmoticonConverter("(>_<)", "bearing.gif", ""),
                                                    new EmoticonConverter("(&gt;_&lt;)", "bearing.gif", ""),
                                                    new EmoticonConverter("(*_*)", "wobbly.gif", ""),
                                                    new EmoticonConverter("(. . )", "despair.gif", ""),
                                                    new EmoticonConverter("(-o-ill)", "shock.gif", ""),
                                                    new EmoticonConverter("(;_;)", "sad.gif", ""),
                                                    new EmoticonConverter("(-o-)", "gawk.gif", ""),
                                                    new EmoticonConverter("(-_-)", "think.gif", ""),
                                                    new EmoticonConverter("(-~-)", "angry.gif", ""),
                                                    new EmoticonConverter("(-~-ill)", "pout.gif", ""),
                                                    new EmoticonConverter("(!)", "sign01.gif", ""),
                                                    new EmoticonConverter("(!?)", "sign02.gif", ""),
                                                    new EmoticonConverter("(!!)", "sign03.gif", ""),
                                                    new EmoticonConverter("(sweat01)", "sweat01.gif", ""),
                                                    new EmoticonConverter("(sweat02)", "sweat02.gif", ""),
                                                    new EmoticonConverter("(dash)", "dash.gif", ""),
                                                    new EmoticonConverter("(zzz...)", "sleepy.gif", ""),
                                                    new EmoticonConverter("(shine)", "shine.gif", ""),
                                                    new EmoticonConverter("(annoy)", "annoy.gif", ""),
                                                    new EmoticonConverter("(note)", "note.gif", ""),
                                                    new EmoticonConverter("(notes)", "notes.gif", ""),
                                                    new EmoticonConverter("(up)", "up.gif", ""),
                                                    new EmoticonConverter("(down)", "down.gif", ""),
                                                    new EmoticonConverter("(sign1)", "sign04.gif", ""),
                                                    new EmoticonConverter("(sign2)", "sign05.gif", ""),
                                                    new EmoticonConverter("(impact)", "impact.gif", ""),
                                                    new EmoticonConverter("(bomb)", "bomb.gif", ""),
                                                    new EmoticonConverter("(flair)", "flair.gif", ""),
                                                    new EmoticonConverter("(heart01)", "heart01.gif", ""),
                                                    new EmoticonConverter("(heart02)", "heart02.gif", ""),
                                                    new EmoticonConverter("(heart03)", "heart03.gif", ""),
                                                    new EmoticonConverter("(heart04)", "heart04.gif", ""),
                                                    new EmoticonConverter("(brokenheart)", "heart03.gif", ""),
                                                    new EmoticonConverter("(eye)", "eye.gif", ""),
                                                    new EmoticonConverter("(ear)", "ear.gif", ""),
                                                    new EmoticonConverter("(foot)", "foot.gif", ""),
                                                    new EmoticonConverter("(kissmark)", "kissmark.gif", ""),
                                                    new EmoticonConverter("(good)", "good.gif", ""),
                                                    new EmoticonConverter("(punch)", "punch.gif", ""),
                                                    new EmoticonConverter("(rock)", "rock.gif", ""),
                                                    new EmoticonConverter("(scissors)", "scissors.gif", ""),
                                                    new EmoticonConverter("(paper)", "paper.gif", ""),
                                                    new EmoticonConverter("(mail)", "mail.gif", ""),
                                                    new EmoticonConverter("(mailto)", "mailto.gif", ""),
                                                    new EmoticonConverter("(mobilephone)", "mobilephone.gif", ""),
                                                    new EmoticonConverter("(phoneto)", "phoneto.gif", ""),
                                                    new EmoticonConverter("(telephone)", "telephone.gif", ""),
                                                    new EmoticonConverter("(faxto)", "faxto.gif", ""),
                                                    new EmoticonConverter("(pocketbell)", "pocketbell.gif", ""),
                                                    new EmoticonConverter("(loveletter)", "loveletter.gif", ""),
                                                    new EmoticonConverter("(sun)", "sun.gif", ""),
                                                    new EmoticonConverter("(cloud)", "cloud.gif", ""),
                                                    new EmoticonConverter("(rain)", "rain.gif", ""),
                                                    new EmoticonConverter("(thunder)", "thunder.gif", ""),
                                                    new EmoticonConverter("(snow)", "snow.gif", ""),
                                                    new EmoticonConverter("(mist)", "mist.gif", ""),
                                                    new EmoticonConverter("(typhoon)", "typhoon.gif", ""),
                                                    new EmoticonConverter("(night)", "night.gif", ""),
                                                    new EmoticonConverter("(fullmoon)", "fullmoon.gif", ""),
                                                    new EmoticonConverter("(moon1)", "moon1.gif", ""),
                                                    new EmoticonConverter("(moon2)", "moon2.gif", ""),
                                                    new EmoticonConverter("(moon3)", "moon3.gif", ""),
                                                    new EmoticonConverter("(newmoon)", "newmoon.gif", ""),
                                                    new EmoticonConverter("(wave)", "wave.gif", ""),
                                                    new EmoticonConverter("(fuji)", "fuji.gif", ""),
                                                    new EmoticonConverter("(airplane)", "airplane.gif", ""),
                                                    new EmoticonConverter("(bicycle)", "bicycle.gif", ""),
                                                    new EmoticonConverter("(bullettrain)", "bullettrain.gif", ""),
                                                    new EmoticonConverter("(bus)", "bus.gif", ""),
                                                    new EmoticonConverter("(train)", "train.gif", ""),
                                                    new EmoticonConverter("(subway)", "subway.gif", ""),
                                                    new EmoticonConverter("(car)", "car.gif", ""),
                                                    new EmoticonConverter("(rvcar)", "rvcar.gif", ""),
                                                    new EmoticonConverter("(ship)", "ship.gif", ""),
                                                    new EmoticonConverter("(bar)", "bar.gif", ""),
                                                    new EmoticonConverter("(beer)", "beer.gif", ""),
                                                    new EmoticonConverter("(bottle)", "bottle.gif", ""),
                                                    new EmoticonConverter("(cafe)", "cafe.gif", ""),
                                                    new EmoticonConverter("(wine)", "wine.gif", ""),
                                                    new EmoticonConverter("(japanesetea)", "japanesetea.gif", ""),
                                                    new EmoticonConverter("(banana)", "banana.gif", ""),
                                                    new EmoticonConverter("(bread)", "bread.gif", ""),
                                                    new EmoticonConverter("(apple)", "apple.gif", ""),
                                                    new EmoticonConverter("(cake)", "cake.gif", ""),
                                                    new EmoticonConverter("(cherry)", "cherry.gif", ""),
                                                    new EmoticonConverter("(fastfood)", "fastfood.gif", ""),
                                                    new EmoticonConverter("(noodle)", "noodle.gif", ""),
                                                    new EmoticonConverter("(riceball)", "riceball.gif", ""),
                                                    new EmoticonConverter("(cat)", "cat.gif", ""),
                                                    new EmoticonConverter("(chick)", "chick.gif", ""),
                                                    new EmoticonConverter("(dog)", "dog.gif", ""),
                                                    new EmoticonConverter("(snail)", "snail.gif", ""),
                                                    new EmoticonConverter("(horse)", "horse.gif", ""),
                                                    new EmoticonConverter("(penguin)", "penguin.gif", ""),
                                                    new EmoticonConverter("(pig)", "pig.gif", ""),
                                                    new EmoticonConverter("(fish)", "fish.gif", ""),
                                                    new EmoticonConverter("(24hours)", "24hours.gif", ""),
                                                    new EmoticonConverter("(atm)", "atm.gif", ""),
                                                    new EmoticonConverter("(bank)", "bank.gif", ""),
                                                    new EmoticonConverter("(building)", "building.gif", ""),
                                                    new EmoticonConverter("(hospital)", "hospital.gif", ""),
                                                    new EmoticonConverter("(hotel)", "hotel.gif", ""),
                                                    new EmoticonConverter("(house)", "house.gif", ""),
                                                    new EmoticonConverter("(gasstation)", "gasstation.gif", ""),
                                                    new EmoticonConverter("(postoffice)", "postoffice.gif", ""),
                                                    new EmoticonConverter("(school)", "school.gif", ""),
                                                    new EmoticonConverter("(baseball)", "baseball.gif", ""),
                                                    new EmoticonConverter("(basketball)", "basketball.gif", ""),
                                                    new EmoticonConverter("(golf)", "golf.gif", ""),
                                                    new EmoticonConverter("(motorsports)", "motorsports.gif", ""),
                                                    new EmoticonConverter("(soccer)", "soccer.gif", ""),
                                                    new EmoticonConverter("(snowboard)", "snowboard.gif", ""),
                                                    new EmoticonConverter("(tennis)", "tennis.gif", ""),
                                                    new EmoticonConverter("(ski)", "ski.gif", ""),
                                                    new EmoticonConverter("(run)", "run.gif", ""),
                                                    new EmoticonConverter("(yacht)", "yacht.gif", ""),
                                                    new EmoticonConverter("(bud)", "bud.gif", ""),
                                                    new EmoticonConverter("(tulip)", "tulip.gif", ""),
                                                    new EmoticonConverter("(clover)", "clover.gif", ""),
                                                    new EmoticonConverter("(cherryblossom)", "cherryblossom.gif", ""),
                                                    new EmoticonConverter("(maple)", "maple.gif", ""),
                                                    new EmoticonConverter("(t-shirt)", "t-shirt.gif", ""),
                                                    new EmoticonConverter("(denim)", "denim.gif", ""),
                                                    new EmoticonConverter("(sports)", "sports.gif", ""),
                                                    new EmoticonConverter("(shoe)", "shoe.gif", ""),
                                                    new EmoticonConverter("(boutique)", "boutique.gif", ""),
                                                    new EmoticonConverter("(bag)", "bag.gif", ""),
                                                    new EmoticonConverter("(pouch)", "pouch.gif", ""),
                                                    new EmoticonConverter("(moneybag)", "moneybag.gif", ""),
                                                    new EmoticonConverter("(watch)", "watch.gif", ""),
                                                    new EmoticonConverter("(ribbon)", "ribbon.gif", ""),
                                                    new EmoticonConverter("(ring)", "ring.gif", ""),
                                                    new EmoticonConverter("(rouge)", "rouge.gif", ""),
                                                    new EmoticonConverter("(eyeglass)", "eyeglass.gif", ""),
                                                    new EmoticonConverter("(sprinkle)", "sprinkle.gif", ""),
                                                    new EmoticonConverter("(wheelchair)", "wheelchair.gif", ""),
                                                    new EmoticonConverter("(toilet)", "toilet.gif", ""),
                                                    new EmoticonConverter("(nosmoking)", "nosmoking.gif", ""),
                                                    new EmoticonConverter("(spa)", "spa.gif", ""),
                                                    new EmoticonConverter("(danger)", "danger.gif", ""),
                                                    new EmoticonConverter("(parking)", "parking.gif", ""),
                                                    new EmoticonConverter("(dollar)", "dollar.gif", ""),
                                                    new EmoticonConverter("(yen)", "yen.gif", ""),
                                                    new EmoticonConverter("(ok)", "ok.gif", ""),
                                                    new EmoticonConverter("(ng)", "ng.gif", ""),
                                                    new EmoticonConverter("(new)", "new.gif", ""),
                                                    new EmoticonConverter("(free)", "free.gif", ""),
                                                    new EmoticonConverter("(empty)", "empty.gif", ""),
                                                    new EmoticonConverter("(full)", "full.gif", ""),
                                                    new EmoticonConverter("(pass)", "pass.gif", ""),
                                                    new EmoticonConverter("(secret)", "secret.gif", ""),
                                                    new EmoticonConverter("(ban)", "ban.gif", ""),
                                                    new EmoticonConverter("(freedial)", "freedial.gif", ""),
                                                    new EmoticonConverter("(r-mark)", "r-mark.gif", ""),
                                                    new EmoticonConverter("(copyright)", "copyright.gif", ""),
                                                    new EmoticonConverter("(d-point)", "d-point.gif", ""),
                                                    new EmoticonConverter("(TM)", "tm.gif", ""),
                                                    new EmoticonConverter("(mobaq)", "mobaq.gif", ""),
                                                    new EmoticonConverter("(by-d)", "by-d.gif", ""),
                                                    new EmoticonConverter("(clear)", "clear.gif", ""),
                                                    new EmoticonConverter("(id)", "id.gif", ""),
                                                    new EmoticonConverter("(info01)", "info01.gif", ""),
                                                    new EmoticonConverter("(info02)", "info02.gif", ""),
                                                    new EmoticonConverter("(appli01)", "appli01.gif", ""),
                                                    new EmoticonConverter("(appli02)", "appli02.gif", ""),
                                                    new EmoticonConverter("(recycle)", "recycle.gif", ""),
                                                    new EmoticonConverter("(enter)", "enter.gif", ""),
                                                    new EmoticonConverter("(downwardright)", "downwardright.gif", ""),
                                                    new EmoticonConverter("(downwardleft)", "downwardleft.gif", ""),
                                                    new EmoticonConverter("(upwardleft)", "upwardleft.gif", ""),
                                                    new EmoticonConverter("(upwardright)", "upwardright.gif", ""),
                                                    new EmoticonConverter("(updown)", "updown.gif", ""),
                                                    new EmoticonConverter("(leftright)", "leftright.gif", ""),
                                                    new EmoticonConverter("(soon)", "soon.gif", ""),
                                                    new EmoticonConverter("(end)", "end.gif", ""),
                                                    new EmoticonConverter("(on)", "on.gif", ""),
                                                    new EmoticonConverter("(zero)", "zero.gif", ""),
                                                    new EmoticonConverter("(one)", "one.gif", ""),
                                                    new EmoticonConverter("(two)", "two.gif", ""),
                                                    new EmoticonConverter("(three)", "three.gif", ""),
                                                    new EmoticonConverter("(four)", "four.gif", ""),
                                                    new EmoticonConverter("(five)", "five.gif", ""),
                                                    new EmoticonConverter("(six)", "six.gif", ""),
                                                    new EmoticonConverter("(seven)", "seven.gif", ""),
                                                    new EmoticonConverter("(eight)", "eight.gif", ""),
                                                    new EmoticonConverter("(nine)", "nine.gif", ""),
                                                    new EmoticonConverter("(sharp)", "sharp.gif", ""),
                                                    new EmoticonConverter("(aries)", "aries.gif", ""),
                                                    new EmoticonConverter("(taurus)", "taurus.gif", ""),
                                                    new EmoticonConverter("(gemini)", "gemini.gif", ""),
                                                    new EmoticonConverter("(cancer)", "cancer.gif", ""),
                                                    new EmoticonConverter("(leo)", "leo.gif", ""),
                                                    new EmoticonConverter("(virgo)", "virgo.gif", ""),
                                                    new EmoticonConverter("(libra)", "libra.gif", ""),
                                                    new EmoticonConverter("(scorpius)", "scorpius.gif", ""),
                                                    new EmoticonConverter("(sagittarius)", "sagittarius.gif", ""),
                                                    new EmoticonConverter("(capricornus)", "capricornus.gif", ""),
                                                    new EmoticonConverter("(aquarius)", "aquarius.gif", ""),
                                                    new EmoticonConverter("(pisces)", "pisces.gif", ""),
                                                    new EmoticonConverter("(club)", "club.gif", ""),
                                                    new EmoticonConverter("(spade)", "spade.gif", ""),
                                                    new EmoticonConverter("(diamond)", "diamond.gif", ""),
                                                    new EmoticonConverter("(heart)", "heart.gif", ""),
                                                    new EmoticonConverter("(event)", "event.gif", ""),
                                                    new EmoticonConverter("(birthday)", "birthday.gif", ""),
                                                    new EmoticonConverter("(xmas)", "xmas.gif", ""),
                                                    new EmoticonConverter("(present)", "present.gif", ""),
                                                    new EmoticonConverter("(tv)", "tv.gif", ""),
                                                    new EmoticonConverter("(music)", "music.gif", ""),
                                                    new EmoticonConverter("(art)", "art.gif", ""),
                                                    new EmoticonConverter("(movie)", "movie.gif", ""),
                                                    new EmoticonConverter("(hairsalon)", "hairsalon.gif", ""),
                                                    new EmoticonConverter("(karaoke)", "karaoke.gif", ""),
                                                    new EmoticonConverter("(restaurant)", "restaurant.gif", ""),
                                                    new EmoticonConverter("(smoking)", "smoking.gif", ""),
                                                    new EmoticonConverter("(game)", "game.gif", ""),
                                                    new EmoticonConverter("(pc)", "pc.gif", ""),
                                                    new EmoticonConverter("(book)", "book.gif", ""),
                                                    new EmoticonConverter("(bell)", "bell.gif", ""),
                                                    new EmoticonConverter("(camera)", "camera.gif", ""),
                                                    new EmoticonConverter("(cd)", "cd.gif", ""),
                                                    new EmoticonConverter("(clock)", "clock.gif", ""),
                                                    new EmoticonConverter("(pen)", "pen.gif", ""),
                                                    new EmoticonConverter("(pencil)", "pencil.gif", ""),
                                                    new EmoticonConverter("(chair)", "chair.gif", ""),
                                                    new EmoticonConverter("(door)", "door.gif", ""),
                                                    new EmoticonConverter("(crown)", "crown.gif", ""),
                                                    new EmoticonConverter("(clip)", "clip.gif", ""),
                                                    new EmoticonConverter("(sandclock)", "sandclock.gif", ""),
                                                    new EmoticonConverter("(signaler)", "signaler.gif", ""),
                                                    new EmoticonConverter("(slate)", "slate.gif", ""),
                                                    new EmoticonConverter("(ticket)", "ticket.gif", ""),
                                                    new EmoticonConverter("(wrench)", "wrench.gif", ""),
                                                    new EmoticonConverter("(memo)", "memo.gif", ""),
                                                    new EmoticonConverter("(drama)", "drama.gif", ""),
                                                    new EmoticonConverter("(key)", "key.gif", ""),
                                                    new EmoticonConverter("(flag)", "flag.gif", ""),
                                                    new EmoticonConverter("(search)", "search.gif", ""),
                                                    new EmoticonConverter("(shadow)", "shadow.gif", ""),
                                                    new EmoticonConverter("(cute)", "cute.gif", ""),
                                                    new EmoticonConverter("(carouselpony)", "carouselpony.gif", ""),
                                                    new EmoticonConverter("(handclap)", "handclap.gif", ""),
                                                    new EmoticonConverter("(unchecked)", "checkbox-unchecked.gif", ""),
                                                    new EmoticonConverter("(checked)", "checkbox-checked.gif", "") };

}
