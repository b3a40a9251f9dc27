package jp.co.cyrera.backlog.service;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.Information;

/**
 * 
 * お知らせを返すインターフェース。
 * 
 */
public interface InformationService {

	/**
	 * InfoKeyと言語(英語：en_us, 日本語：ja)を指定して、情報の一覧を取得します。
	 * 
	 * @param infoKey お知らせ情報1つ毎に付けられたキー。半角英数と_。
	 * @param lang 言語。
	 * @return Informationオブジェクトの一覧
	 * 
	 */
	List<Information> getInformationByInfoKeyAndLang(String infoKey, String lang);

	/**
	 * InfoKeyと言語(英語：en_us, 日本語：ja)を指定して、最新の情報を取得します。<br>
	 * informationテーブル上に複数行ある場合、
	 * informationテーブル.effected_atが現在の時間を過ぎているinformationテーブル行を対象にします。
	 * さらに現在の言語(英語：en_us, 日本語：ja)に一致するinformationテーブル行の場合にのみ、
	 * 情報として取得され1つを取得します。
	 * 
	 * @param infoKey お知らせ情報1つ毎に付けられたキー。半角英数と_。
	 * @param lang 言語。
	 * @param updatedAfter この日時より後に更新されたものだけを対象にします。null の場合は絞り込みません。
	 * @return Informationオブジェクト
	 * 
	 */
	Information getLatestInformation(String infoKey, String lang, Date updatedAfter);
}
