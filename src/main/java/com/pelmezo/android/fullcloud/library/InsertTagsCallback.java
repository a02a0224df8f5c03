/*
 * RxJava action that takes the tag list produced by an insert and passes it to Session.updateTags
 * under the account id of the tag supplied at construction.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.model.Label;

import java.util.List;

import rx.functions.Action1;

class InsertTagsCallback implements Action1<List<Label>> {
    final DeltasHandler owner;
    final Label tag;

    InsertTagsCallback(DeltasHandler owner, Label tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void call(List<Label> mailTags) {
        Session.getInstance().updateTags(tag.mAccountId, mailTags);
    }
}
