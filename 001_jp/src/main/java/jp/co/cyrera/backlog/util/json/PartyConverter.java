/*
 * Builds JSON for groups with the JSON builder: id and name, optionally with the ids of member
 * users.
 */
package jp.co.cyrera.backlog.util.json;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;

/**
 * グループオブジェクトをJSONに変換するクラス
 */
public class PartyConverter {

    /**
     * グループをjsonにする
     *
     * @param party グループ
     * @return jsonオブジェクト
     */
    public Json convert(Party party) {
        return json(
                property("id", party.getId()),
                property("name", party.getName()));
    }

    /**
     * グループ及び所属ユーザをjsonにする
     *
     * @param party グループ
     * @param userIds グループに所属するユーザ
     * @return jsonオブジェクト
     */
    public Json convert(Party party, List<Integer> userIds) {
        Json json = convert(party);
        json.add(property("userIds", array(userIds)));
        return json;
    }

    /**
     * グループ及び所属ユーザをjsonの配列にする
     *
     * @param map グループとユーザの情報
     * @return jsonの配列
     */
    public JsonArray<Json> convert(Map<Party, List<Integer>> map) {
        // A null map gives an empty array instead of failing.
        if (map == null) {
            return array(new Json[0]);
        }
        // Array order follows the map's key iteration order; each group's user list is read from
        // the map by its key.
        List<Json> jsonList = map.keySet().stream()
                .map(party -> convert(party, map.get(party)))
                .collect(Collectors.toList());
        return array(jsonList);
    }
}
