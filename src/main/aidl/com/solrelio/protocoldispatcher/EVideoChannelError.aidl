package com.solrelio.protocoldispatcher;

parcelable EVideoChannelError;
